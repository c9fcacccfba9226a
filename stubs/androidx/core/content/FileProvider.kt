// Stand-in for androidx.core's FileProvider, which no registry here serves. It only builds the
// content URI that names a file under an authority; it serves no files.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

object FileProvider {

    /**
     * Unlike androidx, which maps through configured paths and rejects outside files, this appends
     * the absolute path unchecked.
     */
    fun getUriForFile(context: Context, authority: String, file: File): Uri =
        Uri.Builder().scheme("content").authority(authority).path(file.absolutePath).build()
}
