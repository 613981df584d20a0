/*
 * An IMEI service entry: inherited id and creation time plus a title.
 */
package com.bradatia.android.bradatia.model;

public class ImeiService extends BaseEntity {
	public String title;
}
