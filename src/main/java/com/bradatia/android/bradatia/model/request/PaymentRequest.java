/*
 * Payment fields (amount, currency, source and description), all held as strings.
 */
package com.bradatia.android.bradatia.model.request;

public class PaymentRequest {
	public String amount;
	public String currency;
	public String source;
	public String description;
}
