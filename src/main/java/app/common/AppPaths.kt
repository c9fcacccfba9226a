package app.common

import com.xiangzi.libcommon.AppGlobals
import java.io.File

/** Folders in the app's own storage. */
object AppPaths {

    /** Where the image to share is written. */
    val shareDir: File
        get() = File(AppGlobals.application.filesDir, "share")
}
