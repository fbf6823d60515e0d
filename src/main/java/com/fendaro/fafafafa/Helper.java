package com.fendaro.fafafafa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class Helper {
    /**
     * Has the media scanner take in the file, so that a saved picture shows in the gallery.
     */
    public static void refreshPhotos(Context context, String path)
    {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * The game calls from its own thread, so the toast is shown on the activity's UI thread.
     */
    public static void ShowToast(final String content)
    {
        final MainActivity activity = MainActivity.currentActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, content, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Judged from the Build properties that emulator images carry.
     */
    public static boolean IsEmulator()
    {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }

    /**
     * A device with no telephony, or whose network operator is "Android" as on the emulator.
     */
    public static boolean isSimulator(Context context)
    {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            return true;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return "Android".equals(tm.getNetworkOperatorName());
    }

    public static void copyTextToClipboard(String content)
    {
        ClipboardManager clipboard = (ClipboardManager) MainActivity.currentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", content));
    }

    /**
     * An empty clipboard gives "".
     */
    public static String getTextFromClipboard()
    {
        MainActivity activity = MainActivity.currentActivity();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return "";
        return clip.getItemAt(0).coerceToText(activity).toString();
    }
}
