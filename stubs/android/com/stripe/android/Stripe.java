// Stand-in for the Stripe Android SDK's Stripe client (billing: not rebuilt). It takes only a
// publishable key and issues a token, on the main thread, for a card that passes validateCard.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.exception.AuthenticationException;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.UUID;

public class Stripe {

    public Stripe(Context context, String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new AuthenticationException("No API key provided.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("A secret key cannot be used here; use a publishable key.");
        }
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (card.validateCard()) {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", "")));
                } else {
                    callback.onError(new Exception("Your card's details are invalid."));
                }
            }
        });
    }
}
