/*
 * Opens the given path through the ContentResolver, whether it is a content URI or a file path,
 * decodes it at full size into the image view and lets the user toggle the checkbox.
 */
package com.dh.usdk.support.ualbum.view

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import com.dh.usdk.support.ualbum.R

/**
 * Shows one image with its checkbox; leaving it hands back result 200 with "img_path" and
 * "checked".
 */
class UAlbumPreviewActivity : Activity() {
    private lateinit var checkBox: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ualbum_preview)
        val path = intent.getStringExtra(IMG_PATH) ?: ""
        checkBox = findViewById(R.id.preview_checkbox)
        checkBox.isChecked = intent.getBooleanExtra(CHECKED, false)
        // Paths starting with content: are parsed as URIs and anything else is treated as a file,
        // so openInputStream can read both kinds.
        val uri = if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(java.io.File(path))
        try {
            contentResolver.openInputStream(uri)?.use {
                findViewById<ImageView>(R.id.preview_img).setImageBitmap(BitmapFactory.decodeStream(it))
            }
        } catch (e: Exception) {
            // A missing or unreadable image is only logged, and the image view stays blank.
            e.printStackTrace()
        }
        findViewById<android.view.View>(R.id.preview_back).setOnClickListener { finish() }
    }

    /**
     * Every way out passes through finish, so both the back key and the back button return the
     * current checkbox state.
     */
    override fun finish() {
        setResult(RESULT_CODE, Intent().putExtra(IMG_PATH, intent.getStringExtra(IMG_PATH)).putExtra(CHECKED, checkBox.isChecked))
        super.finish()
    }

    companion object {
        const val RESULT_CODE = 200
        const val IMG_PATH = "img_path"
        const val CHECKED = "checked"
    }
}
