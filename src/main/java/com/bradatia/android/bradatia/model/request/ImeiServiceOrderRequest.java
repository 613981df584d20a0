/*
 * Body of an IMEI service order; the order screen fills email, imei and imei_service_id.
 */
package com.bradatia.android.bradatia.model.request;

public class ImeiServiceOrderRequest {
	public String email;
	public int imei_service_id;
	public String imei;
	public String prd;
	public String serial_number;
	public String service_type;
}
