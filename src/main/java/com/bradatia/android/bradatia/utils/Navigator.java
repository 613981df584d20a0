/*
 * Starts each screen through its AndroidAnnotations generated class (the names ending in an
 * underscore) and attaches the extras that screen reads, under the key constants declared here.
 * Most methods add extras to the generated intent builder and start it. The payment screen gets
 * its OrderRequest as a Gson JSON string. The unlock-other screen is started with a plain Intent
 * so that a caller's Bundle can be merged in. Receivers must use the same keys;
 * ModelUnlockActivity, for instance, reads ProductId and ModelId as ints with -1 as the default.
 */
package com.bradatia.android.bradatia.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bradatia.android.bradatia.MainActivity_;
import com.bradatia.android.bradatia.activities.ContactActivity_;
import com.bradatia.android.bradatia.activities.FaqActivity_;
import com.bradatia.android.bradatia.activities.ModelUnlockActivity_;
import com.bradatia.android.bradatia.activities.OrderDetailActivity_;
import com.bradatia.android.bradatia.activities.OrderResultActivity_;
import com.bradatia.android.bradatia.activities.OrderStatusActivity_;
import com.bradatia.android.bradatia.activities.PaymentActivity_;
import com.bradatia.android.bradatia.activities.UnlockImeiServiceActivity_;
import com.bradatia.android.bradatia.activities.UnlockOtherActivity_;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.google.gson.Gson;

/**
 * Opens each screen with the extras it reads.
 */
public class Navigator {
    public static final String OrderId = "OrderId";
    public static final String Message = "Message";
    public static final String Payment = "Payment";
    public static final String ProductId = "ProductId";
    public static final String ModelId = "ModelId";

    public static void openMainScreen(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP brings back a main screen that is already open and finishes the
        // activities above it, instead of stacking a second copy.
        MainActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    public static void openModelUnlockScreen(Context context, int productId, int modelId) {
        ModelUnlockActivity_.intent(context).extra(ProductId, productId).extra(ModelId, modelId).start();
    }

    public static void openUnlockImeiService(Context context) {
        UnlockImeiServiceActivity_.intent(context).start();
    }

    public static void openFaqScreen(Context context) {
        FaqActivity_.intent(context).start();
    }

    public static void openContactScreen(Context context) {
        ContactActivity_.intent(context).start();
    }

    public static void openOrderStatusScreen(Context context) {
        OrderStatusActivity_.intent(context).start();
    }

    public static void openOrderDetailScreen(Context context, int orderId) {
        OrderDetailActivity_.intent(context).extra(OrderId, orderId).start();
    }

    public static void openOrderDetailScreenFromPush(Context context, int orderId) {
        // Same as openOrderDetailScreen, plus a "type" extra of "push_notification" that marks the
        // launch as coming from a notification.
        OrderDetailActivity_.intent(context).extra(OrderId, orderId).extra("type", "push_notification").start();
    }

    public static void openOrderResultScreen(Context context, String message) {
        OrderResultActivity_.intent(context).extra(Message, message).start();
    }

    public static void openPaymentScreen(Context context, OrderRequest request) {
        // The request travels as JSON text under the Payment key, so the payment screen has to
        // parse it back into an OrderRequest.
        PaymentActivity_.intent(context).extra(Payment, new Gson().toJson(request)).start();
    }

    /**
     * extras, when given, go to the screen; clearTop brings an open unlock screen back to the top.
     */
    public static void openUnlockOtherScreen(Context context, Bundle extras, boolean clearTop) {
        Intent intent = new Intent(context, UnlockOtherActivity_.class);
        // A null Bundle is skipped and the screen starts with no extras.
        if (extras != null) intent.putExtras(extras);
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
