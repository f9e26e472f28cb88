/*
 * Startup helpers. startLogUtil switches on console logging, file logging and crash capture, and
 * checkPermissions makes sure every permission in PERMISSIONS is granted before the caller
 * continues.
 */
package com.ixnedor.wisdomsite_helmet_setting.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.ixnedor.wisdomsite_helmet_setting.log4j.LogUtils;

public class ConfigUtils {
    /**
     * 使用的权限列表
     */
    private static String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Passed to requestPermissions; the answer arrives in the activity's
     * onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_PERMISSIONS = 101;

    /**
     * 启动debug抓取手机崩溃和打印log
     *
     * @param context context
     */
    public static void startLogUtil(Context context) {
        // 初始化LogUtil设置为开发模式
        LogUtil.init(true);
        // 初始化LogUtils打印到文件
        LogUtils.configLog(context, true);
        // 初始化崩溃捕获
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(context);
    }

    /**
     * 校验权限并申请权限
     *
     * @return 是否已获取全部权限，申请权限中返回false
     */
    public static boolean checkPermissions(Activity activity) {
        boolean isRequestPermissions = false;
        // Before API 23 permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                for (String permission : PERMISSIONS) {
                    int grantResult = ActivityCompat.checkSelfPermission(activity, permission);
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        // One missing permission is enough to trigger a request, and the request
                        // then asks for the whole list, including permissions already granted.
                        isRequestPermissions = true;
                        break;
                    }
                }
                if (isRequestPermissions) {
                    // The request is asynchronous, so false tells the caller to wait for the
                    // result callback instead of continuing.
                    ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS);
                    // 权限未获取结束后续操作
                    return false;
                }
            } catch (Exception e) {
                // An exception is only printed, and the method then falls through to return true.
                e.printStackTrace();
            }
        }
        // 已获取完权限，后续操作
        return true;
    }
}
