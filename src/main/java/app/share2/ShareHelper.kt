/*
 * Shares an image or text with the app named by wechatPackage, either to its chat share screen or
 * its timeline share screen, and falls back to the system chooser when that explicit launch
 * throws. An image share starts from a Bitmap, or from a URL that JkImageLoader loads into one.
 * Inside a GlobalScope coroutine on the main dispatcher, writeBitmapToFile runs on the IO
 * dispatcher, the file becomes a content URI on API 24+ or a file URI below that, and the send
 * intent starts from the main thread. Every image share writes the same file, so each call
 * replaces the previous image. Failures inside these coroutines reach ErrorHandler or
 * ErrorHandler2, which log and post a toast, while shareText runs synchronously and only prints
 * its exceptions.
 */
package app.share2

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import app.common.AppPaths
import com.xiangzi.libcommon.AppGlobals
import com.xiangzi.libcommon.image.JkImageLoader
import com.xiangzi.libcommon.utils.JkLogUtils
import com.xiangzi.libcommon.utils.JkPackageUtils
import com.xiangzi.libcommon.utils.JkToastUtils
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * @ Description 分享  协程  实现微信朋友圈分享
 */
object ShareHelper {

    /**
     * Used both as the target package and as the prefix of the chat share activity's class name,
     * for example $wechatPackage.ui.tools.ShareImgUI.
     */
    val wechatPackage = "com.tencent.mm"

    /** 将bitmap写入到分享图片文件  */
    private fun writeBitmapToFile(bitmap: Bitmap): File? {
        // An error while writing propagates, so an incomplete file is never returned and the share's
        // ErrorHandler shows the failure.
        val filePath = AppPaths.shareDir.toString()
        Log.i("TAG", "filePath = $filePath")
        val dir = File(filePath)
        // Creates the share directory on first use. The file name is fixed, so each share
        // overwrites shareImg.jpg instead of adding a new file.
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "shareImg.jpg")
        val bos = BufferedOutputStream(FileOutputStream(file))
        // use closes the stream even when compress returns false or throws. A false return becomes
        // an IOException, so it takes the same error path as a failed write.
        bos.use {
            // Quality 100 is the highest JPEG setting, which trades file size for image fidelity.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                throw IOException("compress failed")
            }
            bos.flush()
        }
        return file
    }

    // 分享
    fun shareImage(activity: Activity, bitmap: Bitmap?) {
        // A null bitmap makes the call do nothing: no file is written, no intent is sent and no
        // toast appears.
        if (bitmap != null) {
            // This catch only sees exceptions thrown while launching. launch returns before its
            // block runs, so failures inside the block go to ErrorHandler instead.
            try {

                // The handler is keyed by CoroutineExceptionHandler's companion key, which is how
                // the coroutine machinery finds it for this root coroutine. GlobalScope is not
                // cancelled when the activity finishes, so the activity stays referenced until the
                // share starts.
                GlobalScope.launch(ErrorHandler(CoroutineExceptionHandler))
                {
                    withContext(Dispatchers.Main) {

                        // The block suspends while the file is written on the IO dispatcher, then
                        // resumes on the main thread for the intent launch.
                        val data: File? = withContext(Dispatchers.IO){
                            writeBitmapToFile(bitmap)
                        }
                        Log.i("TAG", "data = ${ data?.path }")

                        data?.let {
                            val chooserUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    AppGlobals.application,
                                    "com.youying.core.ykkd_file_provider", data
                                )
                            } else {
                                Uri.fromFile(data)
                            }

                            /**
                             *  打印 当前 线程
                             */
                            val strThreadName = Thread.currentThread().name
                            // Logs the thread name, which is the main thread here because of the
                            // enclosing withContext(Dispatchers.Main).
                            Log.d("AA", "协程测试 开始执行，线程：$strThreadName")

                            try {
                                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    FileProvider.getUriForFile(
                                        AppGlobals.application,
                                        "com.youying.core.ykkd_file_provider", data
                                    )
                                } else {
                                    Uri.fromFile(data)
                                }
                                JkLogUtils.i("TAG", "uri = $uri")
                                val intent = Intent()
                                intent.type = "image/*"
                                // An explicit component targets one activity of the other app. If
                                // that app is not installed, startActivity throws and the catch
                                // below opens the system chooser with the same image.
                                intent.component = ComponentName(wechatPackage, "$wechatPackage.ui.tools.ShareImgUI")
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(Intent.EXTRA_STREAM, uri)

                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                JkLogUtils.i("TAG", "error : ${e.message}")
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, chooserUri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }

                        }

                    }


                }

            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败!${e.message}")
            }
        }
    }


    fun shareImageFromUrl(activity: Activity, shareImageUrl: String) {
        // The bitmap arrives later through the loader's callback, so this method returns at once
        // and the share happens only once loading succeeds.
        JkImageLoader.getInstance().loadImageToBitmap(shareImageUrl, object : JkImageLoader.IImageLoaderCallback {
            override fun onResourceReady(bitmap: Bitmap?) {
                // Same write-then-send sequence as shareImage, except that one URI, built before
                // the try, serves both the explicit intent and the chooser fallback.
                GlobalScope.launch(ErrorHandler(CoroutineExceptionHandler))
                {
                    withContext(Dispatchers.Main) {
                        val data: File? = withContext(Dispatchers.IO){
                            // If the callback delivers null, the !! throws inside the coroutine
                            // and ErrorHandler reports it as a failed share.
                            writeBitmapToFile(bitmap!!)
                        }
                        Log.i("TAG", "data = ${data?.path}")


                        data?.let {
                            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    AppGlobals.application,
                                    "com.youying.core.ykkd_file_provider", data
                                )
                            } else {
                                Uri.fromFile(data)
                            }

                            /**
                             *  打印 当前 线程
                             */
                            val strThreadName = Thread.currentThread().name
                            Log.d("AA", "协程测试 开始执行，线程：$strThreadName")

                            try {
                                val intent = Intent()
                                intent.type = "image/*"
                                intent.component = ComponentName(wechatPackage, "$wechatPackage.ui.tools.ShareImgUI")
                                intent.action = Intent.ACTION_SEND
                                intent.putExtra(Intent.EXTRA_STREAM, uri)

                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }

                        }

                    }
                }


            }

            override fun onLoadFailed(drawable: Drawable?) {

            }
        })
    }

    /**
     * Coroutine exception handler for the share coroutines. handleException may run on whichever
     * thread the coroutine failed on, so the toast is posted to the main looper rather than shown
     * directly.
     */
    class ErrorHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("TAG", "分享失败 ${exception.message}")
            Handler(Looper.getMainLooper()).post(ToastRunnable(exception))
        }

        /**
         * Carries the throwable to the main thread so that its message can appear in the toast.
         */
        class ToastRunnable(private val throwable: Throwable) : Runnable {
            override fun run() {
                JkToastUtils.showCenterToast("分享失败! ${throwable.message}")
            }

        }
    }


    // 分享朋友圈 shareimage pyq
    fun shareImagePyq(activity: Activity, bitmap: Bitmap?) {
        if (bitmap != null) {
            try {

                // Uses ErrorHandler2, whose logging and toast match ErrorHandler.
                GlobalScope.launch(ErrorHandler2(CoroutineExceptionHandler))
                {
                    withContext(Dispatchers.Main) {

                        val data: File? = withContext(Dispatchers.IO){
                            writeBitmapToFile(bitmap)
                        }
                        Log.i("TAG", "data = ${ data?.path }")

                        data?.let {
                            val chooserUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    AppGlobals.application,
                                    "com.youying.core.ykkd_file_provider", data
                                )
                            } else {
                                Uri.fromFile(data)
                            }

                            /**
                             *  打印 当前 线程
                             */
                            val strThreadName = Thread.currentThread().name
                            Log.d("AA", "协程测试 开始执行，线程：$strThreadName")

                            try {
                                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    FileProvider.getUriForFile(
                                        AppGlobals.application,
                                        "com.youying.core.ykkd_file_provider", data
                                    )
                                } else {
                                    Uri.fromFile(data)
                                }
                                JkLogUtils.i("TAG", "uri = $uri")
                                val intent = Intent()
                                // Targets the timeline share screen instead of the chat share
                                // screen used by shareImage.
                                intent.component = ComponentName(
                                    wechatPackage,
                                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                                )
                                intent.action = Intent.ACTION_SEND
                                intent.type = "image/*"
                                // The read grant lets the receiving activity open the content URI,
                                // and NEW_TASK starts it as a new task.
                                intent.flags =
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra(Intent.EXTRA_STREAM, uri)

                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                JkLogUtils.i("TAG", "error : ${e.message}")
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, chooserUri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }

                        }

                    }


                }

            } catch (e: Exception) {
                JkToastUtils.showCenterToast("分享失败!${e.message}")
            }
        }
    }


    /**
     * Same logging and main-thread toast as ErrorHandler. Only shareImagePyq installs this
     * handler.
     */
    class ErrorHandler2(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("TAG", "分享失败 ${exception.message}")
            Handler(Looper.getMainLooper()).post(ToastRunnable(exception))
        }

        class ToastRunnable(private val throwable: Throwable) : Runnable {
            override fun run() {
                JkToastUtils.showCenterToast("分享失败! ${throwable.message}")
            }

        }
    }





    fun shareImagePyqFromUrl(activity: Activity, shareImageUrl: String) {
        JkImageLoader.getInstance().loadImageToBitmap(shareImageUrl, object : JkImageLoader.IImageLoaderCallback {
            override fun onResourceReady(bitmap: Bitmap?) {
                // Timeline counterpart of shareImageFromUrl. Its failures go to ErrorHandler, not
                // ErrorHandler2.
                GlobalScope.launch(ErrorHandler(CoroutineExceptionHandler))
                {
                    withContext(Dispatchers.Main) {
                        val data: File? = withContext(Dispatchers.IO){
                            // A null bitmap from the loader throws here and is reported through
                            // ErrorHandler's toast.
                            writeBitmapToFile(bitmap!!)
                        }
                        Log.i("TAG", "data = ${data?.path}")


                        data?.let {

                            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                FileProvider.getUriForFile(
                                    AppGlobals.application,
                                    "com.youying.core.ykkd_file_provider", data
                                )
                            } else {
                                Uri.fromFile(data)
                            }

                            /**
                             *  打印 当前 线程
                             */
                            val strThreadName = Thread.currentThread().name
                            Log.d("AA", "协程测试 开始执行，线程：$strThreadName")

                            try {
                                val intent = Intent()
                                intent.component = ComponentName(
                                    wechatPackage,
                                    "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                                )
                                intent.action = Intent.ACTION_SEND
                                intent.type = "image/*"
                                // Same flags as shareImagePyq: read access to the content URI,
                                // plus a new task for the started activity.
                                intent.flags =
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                                intent.putExtra(Intent.EXTRA_STREAM, uri)

                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.type = "image/*"
                                intent.putExtra(Intent.EXTRA_STREAM, uri)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                activity.startActivity(Intent.createChooser(intent, "分享"))
                            }

                        }

                    }
                }

            }

            override fun onLoadFailed(drawable: Drawable?) {

            }
        })
    }



    // share text
    fun shareText(activity: Activity, shareContent: String) {
        try {
            // The explicit text share is tried only when checkApkExits reports the package as
            // installed. After it starts, return skips the chooser.
            if (JkPackageUtils.checkApkExits(wechatPackage)) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.component = ComponentName(wechatPackage, "$wechatPackage.ui.tools.ShareImgUI")
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, shareContent)

                activity.startActivity(intent)
                return
            }


            // Reached when the package is missing. The chooser offers any app that accepts
            // text/plain.
            try {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_TEXT, shareContent)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(Intent.createChooser(intent, "分享"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            // Failures in shareText only print a stack trace; unlike the image shares, no toast is
            // shown.
            e.printStackTrace()
        }

    }

}
