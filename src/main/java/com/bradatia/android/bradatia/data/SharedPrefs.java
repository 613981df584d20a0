/*
 * Singleton AndroidAnnotations bean whose only state is a Context field.
 */
package com.bradatia.android.bradatia.data;

import android.content.Context;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SharedPrefs {
    Context context;
}
