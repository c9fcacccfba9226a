/*
 * Requests go through one shared instance. Each call launches its own GlobalScope coroutine on the
 * IO dispatcher, which opens and decodes the stream there. It then switches to the main dispatcher
 * to run a callback method.
 */
package com.xiangzi.libcommon.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads an image from an http, https or file URL off the main thread and hands the decoded bitmap
 * to the callback on the main thread.
 */
class JkImageLoader private constructor() {

    interface IImageLoaderCallback {
        fun onResourceReady(bitmap: Bitmap?)

        fun onLoadFailed(drawable: Drawable?)
    }

    fun loadImageToBitmap(url: String, callback: IImageLoaderCallback) {
        GlobalScope.launch(Dispatchers.IO) {
            val bitmap = try {
                // decodeStream returns null for bytes it cannot decode, so onResourceReady may
                // receive null; use closes the stream on both paths.
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { callback.onLoadFailed(null) }
                return@launch
            }
            withContext(Dispatchers.Main) { callback.onResourceReady(bitmap) }
        }
    }

    companion object {
        private val instance = JkImageLoader()

        fun getInstance(): JkImageLoader = instance
    }
}
