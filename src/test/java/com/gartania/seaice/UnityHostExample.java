package com.gartania.seaice;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part, with Robolectric as the Android host: launches GooglepayActivity as the manifest's
 * launcher activity, shares -Dshare, buys each product of -Dskus and prints what the game is told.
 * Run: mvn -q test -Dtest=UnityHostExample -Dshare="Look at my score" -Dskus=gas,gold
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGame() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<GooglepayActivity> game = Robolectric.buildActivity(GooglepayActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        game.get().ShareUrl(System.getProperty("share", "I am playing Sea Ice"), "Sea Ice", "Sea Ice",
                "Share with", "No app can share this");
        for (String sku : System.getProperty("skus", "gas").split(",")) game.get().Pay(sku.trim());
        shadowOf(Looper.getMainLooper()).idle();
        game.pause().stop().destroy();
    }
}
