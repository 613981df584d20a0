/*
 * Static helpers shared by the screens: a network check, process-wide holders for the server
 * settings and the instruction URL, IMEI lookup, an email check, date reformatting, card expiry
 * parsing and key getters. The settings and the instruction live only in static fields, so each
 * setter replaces the earlier value and both are lost when the process ends.
 */
package com.bradatia.android.bradatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.bradatia.android.bradatia.model.response.product.Setting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Util {
    /**
     * Stripe test keys; the card SDK and the charges endpoint are stand-ins here (see stubs/).
     */
    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_unlock_app";
    private static final String STRIPE_SECRET_KEY = "sk_test_unlock_app";

    /**
     * Null until setGlobalSetting is called; the tests wait for it to become non-null once the
     * main screen has loaded its settings.
     */
    private static Setting globalSetting;
    private static String instruction;

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // When there is no active network, info is null and the method reports offline.
        return info != null && info.isConnected();
    }

    public static Setting getGlobalSetting() {
        return globalSetting;
    }

    public static void setGlobalSetting(Setting setting) {
        globalSetting = setting;
    }

    public static String getInstruction() {
        return instruction;
    }

    public static void setInstruction(String url) {
        instruction = url;
    }

    /**
     * Needs READ_PHONE_STATE.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static boolean regexEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Turns the server's "yyyy-MM-dd HH:mm:ss" into the displayed date; other text is shown as it is.
     */
    public static String getDate(String createdAt) {
        // Null or empty gives an empty string; text in the yyyy-MM-dd HH:mm:ss form comes back as
        // dd/MM/yyyy HH:mm.
        if (TextUtils.isEmpty(createdAt)) return "";
        try {
            // Locale.US keeps parsing and output independent of the device locale; text that
            // cannot be parsed falls to the catch and is returned unchanged.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(createdAt);
            return dateToString(date, "dd/MM/yyyy HH:mm");
        } catch (ParseException e) {
            return createdAt;
        }
    }

    public static String dateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * "MM/yy" to {month, four-digit year}; null when it is no valid month and year.
     */
    public static int[] extractExpireDate(String expireDate) {
        // The pattern needs a one- or two-digit month and exactly two year digits. A month of 0 or
        // 13 passes the pattern but fails the range check, and year digits yy become the year 2000
        // + yy.
        if (expireDate == null || !expireDate.matches("\\d{1,2}/\\d{2}")) return null;
        String[] parts = expireDate.split("/");
        int month = Integer.parseInt(parts[0]);
        if (month < 1 || month > 12) return null;
        return new int[]{month, 2000 + Integer.parseInt(parts[1])};
    }

    public static String getStripePublishableKey() {
        return STRIPE_PUBLISHABLE_KEY;
    }

    public static String getSecret_Key() {
        return STRIPE_SECRET_KEY;
    }
}
