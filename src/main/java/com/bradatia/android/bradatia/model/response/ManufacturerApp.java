/*
 * An app entry with a title, readable through the field or through getTitle.
 */
package com.bradatia.android.bradatia.model.response;

import com.bradatia.android.bradatia.model.BaseEntity;

public class ManufacturerApp extends BaseEntity {
	public String title;

	public String getTitle() {
		return title;
	}
}
