/*
 * Base answer: status decides isSuccessful, and message carries the server's text.
 */
package com.bradatia.android.bradatia.model.response;

public class ServiceResponse {
	public boolean status;
	public String message;

	public boolean isSuccessful() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
