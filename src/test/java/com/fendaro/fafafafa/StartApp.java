package com.fendaro.fafafafa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.torvotia.googlepayiap.GoogleIAP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn test -Dtest=StartApp): Android, here Robolectric, launches the app, then this
 * calls it as the game's scripts would and prints what comes back, with the project's log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fendaro.fafafafa");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Started: " + MainActivity.currentActivity());

        System.out.println("GetXMLData: " + activity.GetXMLData());
        activity.RegisterNotify(1, "daily", "Daily reward", "Your reward is waiting", 3600, true);

        GoogleIAP iap = new GoogleIAP();
        iap.Init("GooglePayIAP", "public-key");
        iap.RequstProducts("{\"productIds\":[\"gem_small\",\"gem_large\"]}");
        iap.RequstProducts("not json");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
