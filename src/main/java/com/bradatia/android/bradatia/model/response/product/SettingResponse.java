/*
 * Answer that wraps one Setting object besides status and message.
 */
package com.bradatia.android.bradatia.model.response.product;

import com.bradatia.android.bradatia.model.response.ServiceResponse;

public class SettingResponse extends ServiceResponse {
	public Setting settings;
}
