/*
 * Launches the system camera to take one photo and returns the outcome to the calling activity,
 * always with the result code TAKE_PHOTO_CODE. openCamera picks where the camera writes: on
 * Android Q and later, a new MediaStore entry from createImageUri; before Q, a file from
 * createImageFile exposed through FileProvider or a file Uri. That target's path and Uri are kept
 * in fields and saved across recreation, so onActivityResult can still find them. On success, a
 * SourceData for the Uri is posted to AlbumLoaderManager's work handler inside a LoadData, whose
 * callback sets the result intent and finishes the activity.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import androidx.core.content.FileProvider
import androidx.core.os.EnvironmentCompat
import com.dh.usdk.support.ualbum.common.IntentBundle
import com.dh.usdk.support.ualbum.loader.AlbumLoaderManager
import com.dh.usdk.support.ualbum.loader.Type
import com.dh.usdk.support.ualbum.loader.data.SourceData
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UAlbumCameraActivity : Activity() {
    /**
     * Fixed when the activity is constructed; openCamera and onActivityResult both branch on it,
     * so the target chosen at launch and the handling on return always take the same path.
     */
    private val isAndroidQ: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    /**
     * Set only by the pre-Q file path in openCamera, so on Q and later it stays null.
     */
    private var mCameraImagePath: String? = null
    /**
     * The Uri given to the camera as EXTRA_OUTPUT; before Q, onActivityResult rebuilds it from
     * mCameraImagePath.
     */
    private var mCameraUri: Uri? = null


    companion object {
        /**
         * Used here as the result code for every outcome, never as a request code.
         */
        const val TAKE_PHOTO_CODE = 0x0100A000
        /**
         * onActivityResult ignores results for any other request code.
         */
        private const val CODE_FOR_TAKE_PIC = 0x10010002
        const val RESULT_DATA = "result_data"
        const val RESULT_KEY = "result_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreate the camera app is already open, so only its target is restored.
        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            mCameraImagePath = savedInstanceState.getString("camera_image_path")
            mCameraUri = savedInstanceState.getParcelable("camera_uri")
            return
        }
        openCamera()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("camera_image_path", mCameraImagePath)
        outState.putParcelable("camera_uri", mCameraUri)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_FOR_TAKE_PIC) {
            if (resultCode == Activity.RESULT_OK) {
                // Before Q, an empty path means no file was created, so the photo cannot be
                // located.
                if (!isAndroidQ && TextUtils.isEmpty(mCameraImagePath)) {
                    setResult(TAKE_PHOTO_CODE, null)
                    finish()
                    return
                }
                if (!isAndroidQ) {
                    // Builds the same kind of Uri that openCamera built, so the FileProvider
                    // authority must stay identical in both places.
                    mCameraUri = getUri(mCameraImagePath!!)
                    try {
                        // Decodes the whole image into memory, and use closes the stream. A null
                        // bitmap skips the insert, but the flow still continues to the loader.
                        val bitmap = contentResolver.openInputStream(mCameraUri!!)?.use { BitmapFactory.decodeStream(it) }
                        if (bitmap != null) {
                            // Copies the bitmap into the shared gallery as a new entry; mCameraUri
                            // still refers to the app's own file, so that Uri is what goes into
                            // SourceData.
                            val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, null, null)
                            if (!TextUtils.isEmpty(path)) {
                                Uri.parse(path)
                            }
                        }
                    } catch (e: FileNotFoundException) {
                        // A photo that cannot be opened is handed back like a cancel.
                        setResult(TAKE_PHOTO_CODE, null)
                        finish()
                        return
                    }
                }
                // The message is handled on that handler's thread; the activity stays open until
                // the LoadData callback runs.
                val workHandler = AlbumLoaderManager.instance.mWorkHandler
                // The same SourceData object goes both into the loader message and into the result
                // intent.
                val data = SourceData(Type.PIC, mCameraUri?.toString() ?: "")
                workHandler.sendMessage(
                    Message.obtain(
                        workHandler,
                        -2,
                        LoadData(mCameraUri?.toString() ?: "", 0, this, 0, data) { _, _ ->
                            // hand the captured photo back to the caller
                            val intent = Intent()
                            // The caller reads the RESULT_DATA extra, which wraps the SourceData
                            // under RESULT_KEY.
                            intent.putExtra(RESULT_DATA, IntentBundle.create(RESULT_KEY, data))
                            setResult(TAKE_PHOTO_CODE, intent)
                            finish()
                        }
                    )
                )
            } else {
                // Success and failure both use TAKE_PHOTO_CODE as the result code. Callers tell
                // them apart only by whether the intent and RESULT_DATA are present. On Q and later
                // the empty entry inserted for the camera is removed.
                if (isAndroidQ) mCameraUri?.let { contentResolver.delete(it, null, null) }
                setResult(TAKE_PHOTO_CODE, null)
                finish()
            }
        }
    }

    /**
     * Called only from onCreate on a fresh start, never after recreation.
     */
    private fun openCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoFile: File? = null
        var photoUri: Uri? = null
        if (isAndroidQ) {
            photoUri = createImageUri()
        } else {
            try {
                // If creation fails, the exception is only printed; photoFile stays null and the
                // method ends through the no-Uri exit below.
                photoFile = createImageFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            if (photoFile != null) {
                // Stored before launch so that onActivityResult can rebuild the Uri, even after
                // the activity is recreated.
                mCameraImagePath = photoFile.absolutePath
                // From Android N a file Uri passed in an intent is rejected, so a content Uri is
                // issued under the authority packageName plus ".ualbumfileprovider", which must be
                // declared in the manifest.
                photoUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        this, packageName + ".ualbumfileprovider",
                        photoFile
                    )
                } else {
                    Uri.fromFile(photoFile)
                }
            }
        }

        mCameraUri = photoUri
        // With no Uri the camera is not launched, and the caller gets TAKE_PHOTO_CODE with no data.
        if (photoUri == null) {
            setResult(TAKE_PHOTO_CODE, null)
            finish()
            return
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        // Lets the camera app write into a content Uri that this app owns.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        startActivityForResult(intent, CODE_FOR_TAKE_PIC)
    }


    /**
     * Inserts an empty image row on the external volume if it is mounted, otherwise on the
     * internal one; the returned Uri is null if the insert fails.
     */
    private fun createImageUri(): Uri? {
        val status = Environment.getExternalStorageState()
        return if (TextUtils.equals(status, Environment.MEDIA_MOUNTED)) {
            this.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues()
            )
        } else {
            this.contentResolver.insert(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                ContentValues()
            )
        }
    }

    /**
     * 创建照片文件
     */
    private fun createImageFile(): File? {
        // The name has one-second resolution, so two captures within the same second map to the
        // same file name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (storageDir != null && !storageDir.exists()) {
            storageDir.mkdir()
        }
        val file = File(storageDir, "$timeStamp.jpg")
        val state = EnvironmentCompat.getStorageState(file)
        // Returns null unless the file's volume is mounted, and openCamera then ends without
        // launching the camera.
        if (Environment.MEDIA_MOUNTED != state) {
            return null
        }
        return file
    }

    /**
     * Applies the same version rule as openCamera: a FileProvider content Uri from N onward, a
     * file Uri before that.
     */
    private fun getUri(path: String): Uri {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
            this,
            this.packageName + ".ualbumfileprovider",
            File(path)
        ) else Uri.fromFile(File(path))
    }
}
