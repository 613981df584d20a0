/*
 * Common id and created_at fields for the server entities that extend it.
 */
package com.bradatia.android.bradatia.model;

public class BaseEntity {
	public int id;
	public String created_at;
}
