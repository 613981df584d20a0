/*
 * A launch routine run through JUnit, not a check. It sets the device id, grants the phone-state
 * permission, finds the app's launcher activity through the package manager and builds it with
 * Robolectric. Once the global settings and main.menus are loaded, it prints the API URL, the
 * toolbar title, the IMEI label and each menu title, with [FREE] on free items. It then draws the
 * window's decor view into a bitmap and writes it as a PNG under target.
 */
package com.bradatia.android.bradatia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.bradatia.android.bradatia.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the README's start command (not a test): with the backend stand-in started
 * by AppTestBase, launches the manifest's launcher activity under Robolectric, waits for its
 * settings and menus, prints what the main screen shows and saves it as target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launcher entry and is cast to MainActivity
        // below, so the launcher must be MainActivity or a subclass of it.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        MainActivity main = (MainActivity) activity;
        await(() -> Util.getGlobalSetting() != null && main.menus != null);

        System.out.println("Backend stand-in: " + STUB.apiUrl());
        System.out.println("Toolbar: " + text(main.findViewById(R.id.tv_toolbar_title)));
        System.out.println("IMEI: " + text(main.findViewById(R.id.lbImei)));
        for (int i = 0; i < main.menus.size(); i++) {
            ViewGroup cell = MainActivityTest.cell(main, i);
            // The third child of a cell's first child group is the free marker; when it is
            // visible, the item is printed as free.
            boolean free = ((ViewGroup) cell.getChildAt(0)).getChildAt(2).getVisibility() == View.VISIBLE;
            System.out.println("Menu " + (i + 1) + ": " + text(cell.getChildAt(1)) + (free ? " [FREE]" : ""));
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor view's size, and NATIVE graphics mode lets the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target directory has to exist;
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/main-screen.png");
    }
}
