/*
 * Sends a page's download to the system DownloadManager. The file name comes from the url, the
 * Content-Disposition header and the mime type, and the same name is used for the title and the
 * file in the public Downloads folder. The system service does the download; this only queues it
 * and logs the id it returns.
 */
package com.dh.usdk.function.webview.downloadsupport

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import com.dh.usdk.function.webview.log.LogWebUtils

object DownLoadUtils {
    /**
     * Hands the file to the system DownloadManager, into the public Downloads folder, with a
     * notification that stays when it completes.
     */
    fun downLoadBySystem(activity: Activity, url: String?, contentDisposition: String?, mimetype: String) {
        // A null or empty url returns without queuing anything or logging.
        if (url.isNullOrEmpty()) return
        // "attachment; filename=pack.zip" with a .zip url gives pack.zip; with no usable header,
        // the name is taken from the url's path.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimetype)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        // enqueue returns at once with the download's id; progress and failure are reported only
        // in the system notification.
        val id = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        LogWebUtils.i("download $id: $fileName")
    }
}
