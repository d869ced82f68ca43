/*
 * Checks and requests runtime permissions from an Activity, with version gates for phone state and
 * external storage writes. Each public request method goes through the private requestPermission,
 * which checks the grant first. Only when the permission is missing does it act: it shows an
 * optional toast if a rationale should be shown, or else starts the request through a launcher or
 * a request code. The returned Boolean is the grant state before any request, so false means a
 * request or tip was just issued, not that the user refused.
 */
package com.zalsabex.sdk.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 权限辅助类，适配 API 30 前的权限申请。
 */
class PermissionUtils private constructor() {

    companion object {

        /**
         * 检查权限是否已授予。
         */
        private fun isPermissionGranted(context: Context, permission: String): Boolean {
            // Below Marshmallow, permissions are granted at install time, so this returns true
            // without asking ContextCompat.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }

        /**
         * 判断是否需要请求权限。
         *
         * @param activity 宿主 Activity。
         * @param permission 目标权限。
         * @param action 权限未授予时调用，参数为是否应展示权限说明。
         * @return 权限是否已授予。
         */
        private fun requestPermission(activity: Activity, permission: String, action: (shouldShowRationale: Boolean) -> Unit): Boolean {
            val granted = isPermissionGranted(activity, permission)
            if (!granted) {
                // The callback runs only for a missing permission, and the rationale flag decides
                // whether the caller shows a tip or asks again.
                action(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
            }
            return granted
        }

        /**
         * 检查 READ_PHONE_STATE 权限是否已授予。
         *
         * @return 仅适用于 API 29 以下。
         */
        @JvmStatic
        fun checkReadPhoneStatePermission(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)
            } else {
                // From Android 10 on this reports false without checking, even if the permission
                // is held.
                false
            }
        }

        /**
         * 检查写存储权限（API 30 起直接视为已授予）。
         *
         * @return 是否已授权。
         */
        @JvmStatic
        fun checkWriteExternalStoragePermission(context: Context): Boolean {
            // From Android 11 on, write access is treated as granted and no permission check is
            // made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        /**
         * 使用 ActivityResultLauncher 请求权限。
         */
        @JvmStatic
        @JvmOverloads
        fun requestPermission(
            activity: Activity,
            launcher: ActivityResultLauncher<String>,
            permission: String,
            denyTipRes: Int = 0,
        ): Boolean {
            return requestPermission(activity, permission) { shouldShow ->
                if (shouldShow) {
                    // A tip resource of 0 means no toast, so when a rationale is due and no tip is
                    // given, nothing visible happens and no request is made.
                    if (denyTipRes != 0) {
                        Toast.makeText(activity, activity.getString(denyTipRes), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // The outcome arrives in the launcher's registered callback, not in this
                    // method's return value.
                    launcher.launch(permission)
                }
            }
        }

        /**
         * 使用权限码请求权限。
         */
        @JvmStatic
        @JvmOverloads
        fun requestPermission(
            activity: Activity,
            permission: String,
            requestCode: Int = 0,
            denyTipRes: Int = 0,
        ): Boolean {
            return requestPermission(activity, permission) { shouldShow ->
                if (shouldShow) {
                    if (denyTipRes != 0) {
                        Toast.makeText(activity, activity.getString(denyTipRes), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // The result comes back through the activity's onRequestPermissionsResult with
                    // this requestCode, which defaults to 0.
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                }
            }
        }

        /**
         * 请求写存储权限（API 29 及以下）。
         */
        @JvmStatic
        fun requestWriteExternalStoragePermission(activity: Activity, requestCode: Int, denyTipRes: Int): Boolean {
            // Returns true on Android 11 and later before any request, matching
            // checkWriteExternalStoragePermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode, denyTipRes)
        }

        /**
         * 通过 ActivityResultLauncher 请求写存储权限。
         */
        @JvmStatic
        fun requestWriteExternalStoragePermission(
            activity: Activity,
            launcher: ActivityResultLauncher<String>,
            denyTipRes: Int,
        ): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return true
            }
            return requestPermission(activity, launcher, Manifest.permission.WRITE_EXTERNAL_STORAGE, denyTipRes)
        }
    }
}
