/*
 * Server settings, all held as strings, including switches such as turn_on_app_contact_us_link.
 */
package com.bradatia.android.bradatia.model.response.product;

public class Setting {
	public String turn_on_app_contact_us_link;
	public String app_contact_us_link;
	public String show_failure_reason;
	public String unlock_instruction_url;
}
