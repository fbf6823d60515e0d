/*
 * Unity player activity whose public methods cover permissions, clipboard, toasts, emulator
 * checks, APK install, local notifications and reading an XML resource, mostly by delegating to
 * Helper and AlarmReceiver. onCreate stores the instance in a static field and keeps the
 * application context. The static helpers and AlarmReceiver reach the activity through
 * currentActivity(), so they depend on onCreate having run. Runtime permissions are requested one
 * at a time, with curPermissionIndex shared between requestPower and onRequestPermissionsResult.
 */
package com.fendaro.fafafafa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate and never cleared; it is null until the first activity is created.
     */
    private static MainActivity currentActivity;
    /**
     * Permissions are checked and requested in this order.
     */
    private String[] dynamic_permissions = {
                  "android.permission.WRITE_EXTERNAL_STORAGE",
                  "android.permission.READ_PHONE_STATE",
          };
    private Context mContext;
    /**
     * Index into dynamic_permissions of the next permission to check; it only grows, so the chain
     * runs once per activity instance.
     */
    private int curPermissionIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentActivity = this;
        mContext = getApplicationContext();
    }

    /**
     * 判断是否是主进程
     */
    private boolean isMainProcess() {
        // Compares the process name of this pid with the package name, which is the default name
        // of the main process; returns false when this pid is not in the running list.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().packageName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid) {
                return mainProcessName.equals(info.processName);
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Walks the list in order: a granted permission advances the index and recurses at once, while
     * a missing one is requested with its index as request code, and the chain resumes in
     * onRequestPermissionsResult. Example: if storage is already granted, the index moves to 1 and
     * phone state is requested.
     */
    public void requestPower() {
        if(curPermissionIndex < dynamic_permissions.length) {
            if (ContextCompat.checkSelfPermission(mContext, dynamic_permissions[curPermissionIndex])
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(currentActivity(), new String[]{dynamic_permissions[curPermissionIndex]}, curPermissionIndex);
            } else {
                curPermissionIndex++;
                requestPower();
            }
        }
    }

    public void ScanFile(String path)
    {
        Helper.refreshPhotos(mContext, path);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The index advances whatever the result, so a denied permission is not asked for again
        // and the next one follows.
        curPermissionIndex++;
        requestPower();
    }

    void RefusAuth() {
        // Shows a toast, then after 2000 ms finishes the activity and ends the process; the
        // Handler is tied to the calling thread's Looper.
        Helper.ShowToast("用户拒绝授权，退出游戏！");

        Handler handler = new Handler();
        handler.postDelayed(new Runnable () {
            public void run() {
                finish();
                System.exit(0);
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    public static void RequestPower()
    {
        // Runs only on API 23 and above, where runtime permissions apply.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            currentActivity().requestPower();
        }
    }

    public static MainActivity currentActivity() {
        return currentActivity;
    }

    public void StartPay(int price, float p, String partnerId, String chanelOrderId, String outOrderId) {
    }

    public boolean IsEmulator()
    {
        return Helper.IsEmulator();
    }

    public boolean IsAndroidEmulator()
    {
        return Helper.isSimulator(mContext);
    }

    public void CopyTextToClipboard(String content) throws Exception
    {
        Helper.copyTextToClipboard(content);
    }

    public String GetTextFromClipboard()
    {
        return Helper.getTextFromClipboard();
    }

    public void OpenAPK(String filePath)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(mContext, "com.paus.marah.fileprovider", new File(filePath));
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        }


        startActivity(intent);
    }

    public void ShowAndroidTip(String content)
    {
        Helper.ShowToast(content);
    }

    /**
     * Forwards to AlarmReceiver, which reads this same instance back through currentActivity().
     */
    public void RegisterNotify(int id, String name, String title, String content, int seconds, boolean repeat)
    {
        AlarmReceiver.Register(id, name, title, content, seconds, repeat);
    }

    public void UnRegisterNotify(int id)
    {
        AlarmReceiver.Unregister(id);
    }

    /**
     * Walks the parser over R.xml.values and, for each item start tag, puts its first attribute as
     * key and its second as value, so attribute order in the resource matters and a repeated key
     * keeps the last value. Returns the JSON text, or "" if parsing or reading fails; the finally
     * block closes the parser either way.
     */
    public String GetXMLData() throws JSONException {
        //xml資源
        XmlResourceParser xml = this.getResources().getXml(R.xml.values);

        /**
         * 取得xml資源值
         */
        JSONObject object = new JSONObject();
        try {
            int eventType = xml.getEventType();//得到初始加載解析器時的事件類型
            while (eventType != XmlResourceParser.END_DOCUMENT) {  //當沒有解析到文檔結束時
                if (eventType == XmlResourceParser.START_TAG) {//判斷當前事件是否是標籤元素開始事件
                    if (xml.getName().equals("item")) {//判斷開始標籤元素是否是item
                        object.put(xml.getAttributeValue(0), xml.getAttributeValue(1));
                    }
                }
                eventType = xml.next();//繼續下一個標籤節點的解析
            }
            return object.toString();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xml.close();
        }
        return "";
    }
}
