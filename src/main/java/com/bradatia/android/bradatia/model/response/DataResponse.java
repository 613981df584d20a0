/*
 * Answer of getDataById: besides status and message it carries settings and the product's models,
 * which ModelUnlockActivity searches by id.
 */
package com.bradatia.android.bradatia.model.response;

import com.bradatia.android.bradatia.model.response.product.Model;
import com.bradatia.android.bradatia.model.response.product.Setting;

import java.util.List;

public class DataResponse extends ServiceResponse {
	public Setting settings;
	public List<Model> models;
}
