/*
 * A charge answer that carries only a string id.
 */
package com.bradatia.android.bradatia.model.response;

public class Charge {
	public String id;
}
