/*
 * Callback for API answers; every caller shown checks the result for null before using it.
 */
package com.bradatia.android.bradatia.service;

public interface RouteListener<T> {
    void onSuccess(T result);
}
