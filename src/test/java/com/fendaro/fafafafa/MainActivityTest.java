/*
 * Drives MainActivity's game-facing methods through Robolectric shadows. Each test starts from the
 * manifest's launch intent: permission prompts in sequence, a delayed quit on refusal, the media
 * scanner, emulator checks on Build and telephony, the clipboard, installing an APK through a
 * content URI, toasts, and the manifest values returned as JSON.
 */
package com.fendaro.fafafafa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Intent launch;
    private MainActivity activity;

    @Before
    public void start() {
        // This resolves through the manifest's launcher entry, so the first test also checks that
        // the launcher opens MainActivity.
        launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fendaro.fafafafa");
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherStartsMainActivityAsCurrent() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(activity, MainActivity.currentActivity());
    }

    @Test
    public void requestPowerAsksOnePermissionAtATime() {
        // The first ungranted permission is expected to be asked alone, with the request code
        // giving its place in the sequence: 0 for storage.
        MainActivity.RequestPower();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Even a denial answered for code 0 moves on to the next permission, which is asked with
        // code 1.
        activity.onRequestPermissionsResult(0, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void requestPowerSkipsGrantedPermission() {
        // Storage is already granted, so the sequence skips it and the first request seen is the
        // phone-state one with code 1.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity.RequestPower();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void refusAuthShowsToastAndQuitsOnlyAfterTwoSeconds() {
        // The uptime is read before the call, because the quit is expected exactly 2000 ms after
        // it is scheduled.
        long now = SystemClock.uptimeMillis();
        activity.RefusAuth();
        assertEquals("用户拒绝授权，退出游戏！", ShadowToast.getTextOfLatestToast());
        // The exit is left pending: running it would end the test JVM.
        assertEquals(now + 2000, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scanFileReachesMediaScanner() {
        activity.ScanFile("/sdcard/Pictures/shot.png");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Pictures/shot.png"));
    }

    @Test
    public void isEmulatorReadsBuildProperties() {
        // Values taken from a real phone match none of the emulator patterns.
        ShadowBuild.setFingerprint("samsung/o1sxeea/o1s:13/TP1A.220624.014/G991BXXU5CVLL:user/release-keys");
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setHardware("exynos2100");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setDevice("o1s");
        assertFalse(activity.IsEmulator());

        // Changing the hardware name alone is enough to flip the result.
        ShadowBuild.setHardware("ranchu");
        assertTrue(activity.IsEmulator());
    }

    @Test
    public void isAndroidEmulatorReadsTelephony() {
        // Without the telephony feature the answer is true, whatever the operator name.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        assertTrue(activity.IsAndroidEmulator());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = activity.getApplicationContext().getSystemService(TelephonyManager.class);
        // With telephony present, only the operator name "Android" counts as an emulator.
        shadowOf(telephony).setNetworkOperatorName("Vodafone");
        assertFalse(activity.IsAndroidEmulator());

        shadowOf(telephony).setNetworkOperatorName("Android");
        assertTrue(activity.IsAndroidEmulator());
    }

    @Test
    public void clipboardGivesBackCopiedText() throws Exception {
        // An empty clipboard reads back as "" before anything has been copied.
        assertEquals("", activity.GetTextFromClipboard());
        activity.CopyTextToClipboard("invite-42");
        assertEquals("invite-42", activity.GetTextFromClipboard());
    }

    @Test
    public void openApkViewsFileProviderUri() {
        File apk = new File(activity.getFilesDir(), "update.apk");
        // The path points inside the app's files directory, which the expected content URI exposes
        // under its files path.
        activity.OpenAPK(apk.getPath());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("content://com.paus.marah.fileprovider/files/update.apk"), started.getData());
        assertEquals("application/vnd.android.package-archive", started.getType());
        // The read grant lets the app that handles the view read the content URI.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void showAndroidTipShowsToast() {
        activity.ShowAndroidTip("Saved to gallery");
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getXmlDataGivesValuesAsJson() throws Exception {
        // The values come back as strings in this key order, so versionCode appears as "6" and not
        // as a number.
        assertEquals("{\"versionName\":\"1.0.1\",\"versionCode\":\"6\",\"channel\":\"default\"}", activity.GetXMLData());
    }
}
