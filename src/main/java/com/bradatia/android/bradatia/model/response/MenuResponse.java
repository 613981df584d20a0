/*
 * Menu answer: the app entry and the list of menu items.
 */
package com.bradatia.android.bradatia.model.response;

import java.util.List;

public class MenuResponse extends ServiceResponse {
	public ManufacturerApp app;
	public List<AppMenuItem> menus;
}
