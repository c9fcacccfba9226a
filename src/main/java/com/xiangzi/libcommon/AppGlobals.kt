/*
 * Each read of application repeats the reflective ActivityThread lookup, since nothing is cached
 * between calls.
 */
package com.xiangzi.libcommon

import android.app.Application

/**
 * The running Application, found through Android's ActivityThread, so that no Application
 * subclass has to set it.
 */
object AppGlobals {

    val application: Application
        get() = Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as Application
}
