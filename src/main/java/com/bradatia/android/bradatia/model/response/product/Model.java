/*
 * A product's model: cost is text, and is_paid above zero marks it as paid.
 */
package com.bradatia.android.bradatia.model.response.product;

import com.bradatia.android.bradatia.model.BaseEntity;

public class Model extends BaseEntity {
	public int product_id;
	public String title;
	public String cost;
	public int is_paid;
}
