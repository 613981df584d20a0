/*
 * Answer to an IMEI service order; only the inherited status and message are read.
 */
package com.bradatia.android.bradatia.model.response;

public class ImeiServiceCreateOrderResponse extends ServiceResponse {
}
