/*
 * A thin wrapper that forwards info-level messages straight to android.util.Log.
 */
package com.xiangzi.libcommon.utils

import android.util.Log

object JkLogUtils {

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
