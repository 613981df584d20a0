/*
 * Product answer with no fields beyond the inherited status and message.
 */
package com.bradatia.android.bradatia.model.response.product;

import com.bradatia.android.bradatia.model.response.ServiceResponse;

public class ProductResponse extends ServiceResponse {
}
