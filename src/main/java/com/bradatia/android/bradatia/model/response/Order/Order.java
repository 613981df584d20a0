/*
 * Order record returned by the server. Ids, cost and payment values arrive as strings, while the
 * serial number, the IMEI-service markers and `is_paid` are integers. The related IMEI service,
 * country, network and manufacturer come embedded as full objects alongside their ids. The
 * record's own identity comes from `BaseEntity`.
 */
package com.bradatia.android.bradatia.model.response.Order;

import com.bradatia.android.bradatia.model.BaseEntity;
import com.bradatia.android.bradatia.model.ImeiService;
import com.bradatia.android.bradatia.model.response.country.Country;
import com.bradatia.android.bradatia.model.response.manufacturer.Manufacturer;
import com.bradatia.android.bradatia.model.response.network.Network;

public class Order extends BaseEntity {
	public String api_key;
	public String country_id;
	public String network_id;
	public String order_status;
	public String failure_reason;
	public String manufacturer_id;
	public String service_type;
	public String email;
	public String imei;
	public String model_id;
	public String cost;
	public String prd;
	public String mep;
	public String payment_id;
	public String payment_gateway;
	public String payment_data;
	public String delivery_time;
	public String unlock_code;
	public int serial_number;

	public int is_imei_service;
	public int imei_service_id;
	public int is_paid;
	public ImeiService imei_service;
	public Country country;
	public Network network;
	public Manufacturer manufacturer;
}
