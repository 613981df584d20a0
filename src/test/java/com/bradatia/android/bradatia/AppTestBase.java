/*
 * Shared base for the Robolectric tests. One BackendStub starts when the class loads, and its URLs
 * are published as the rest.base.url and payment.base.url system properties before any test runs.
 * The helpers step the main looper while polling for conditions, toasts and started activities.
 * Others read view text and string resources and launch activities, including a main screen that
 * has the faked device id and the phone-state permission.
 */
package com.bradatia.android.bradatia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import unlockbackend.BackendStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * One backend stand-in for the whole run: RestAPI_, its Retrofit and its caches are static.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String IMEI = "356938035643809";
    /**
     * Static initialisation starts the server once per JVM, and every subclass and test shares it.
     */
    public static final BackendStub STUB = startStub();

    static BackendStub startStub() {
        try {
            BackendStub stub = new BackendStub("stubs/backend/catalogue.json");
            stub.start(0);
            // Set before any test launches an activity, so the app's calls reach this server.
            System.setProperty("rest.base.url", stub.apiUrl());
            System.setProperty("payment.base.url", stub.paymentUrl());
            return stub;
        } catch (Exception e) {
            // A failed start becomes an unchecked error, which fails the class initialisation.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until the condition holds, as the answers of the stand-in come in. */
    public static void await(Callable<Boolean> condition) {
        try {
            // Up to 500 rounds of an idle step plus a 20 ms sleep, about ten seconds in all,
            // before fail. The condition is checked right after each idle step, so a state that is
            // already met returns at once.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or from the sleep is rethrown unchecked and ends the
            // wait at once.
            throw new IllegalStateException(e);
        }
        fail("condition not met");
    }

    public static void awaitToast(final String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static Intent awaitStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        // The one-element array lets the lambda hand back the intent it saw;
        // getNextStartedActivity removes the intent it returns.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Starts the activity of the intent as the system would, and waits for its first answers. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // One more idle step delivers answers already queued on the main looper before the
        // activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The main screen, with the phone-state permission granted as the user would. */
    public static MainActivity_ launchMainWithPermission() {
        // Set before launch so the main screen's IMEI lookup returns IMEI.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone")).setDeviceId(IMEI);
        MainActivity_ main = launch(MainActivity_.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Calls the permission callback directly, with request code 1 and a granted result, as the
        // system would after the user accepts.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Drops the activities started during launch so that tests see only the ones their own
        // clicks start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }
}
