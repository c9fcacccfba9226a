/*
 * Asks the running Application's PackageManager for a package's info, and treats
 * NameNotFoundException as the package being absent.
 */
package com.xiangzi.libcommon.utils

import android.content.pm.PackageManager
import com.xiangzi.libcommon.AppGlobals

object JkPackageUtils {

    /** True when the package is installed. */
    fun checkApkExits(packageName: String): Boolean {
        return try {
            AppGlobals.application.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
