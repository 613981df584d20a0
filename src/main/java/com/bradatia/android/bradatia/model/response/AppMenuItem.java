/*
 * One main-screen menu entry: its title, an error text and the model it links to.
 */
package com.bradatia.android.bradatia.model.response;

import com.bradatia.android.bradatia.model.BaseEntity;
import com.bradatia.android.bradatia.model.response.product.Model;

public class AppMenuItem extends BaseEntity {
	public String title;
	public String error;
	public Model model;
}
