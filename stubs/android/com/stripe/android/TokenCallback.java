// Stand-in for the Stripe Android SDK's TokenCallback (billing: not rebuilt).
package com.stripe.android;

import com.stripe.android.model.Token;

public interface TokenCallback {
    void onSuccess(Token token);

    void onError(Exception error);
}
