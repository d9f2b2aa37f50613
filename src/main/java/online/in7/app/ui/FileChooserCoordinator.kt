/*
 * Answers a WebView file input. show() stores the page's callback and accept types, then either
 * opens the system content picker directly or offers a dialog with photo capture, video capture
 * and file picking. Capture checks the CAMERA permission first, creates an empty file under
 * cacheDir/web_uploads, and passes the camera app its FileProvider URI; that URI is returned on
 * success. The result launchers, cancel() and failAndCancel() each hand a URI array or null to the
 * pending callback and clear it, so it is answered at most once.
 */
package online.in7.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale
import online.in7.app.R

/**
 * All three launchers are registered in the constructor, so this object must be created before the
 * activity reaches STARTED.
 */
internal class FileChooserCoordinator(private val activity: ComponentActivity) {
    private val pickerLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = pending
        // Cleared before the callback runs, so any later cancel() finds nothing to answer twice.
        pending = null
        callback?.onReceiveValue(urisFrom(result))
    }
    private val cameraLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = pending
        // Captured before clearing. Only RESULT_OK together with a known output URI returns that
        // URI; anything else answers null.
        val outputUri = cameraOutput
        pending = null
        cameraOutput = null
        callback?.onReceiveValue(
            if (result.resultCode == Activity.RESULT_OK && outputUri != null) arrayOf(outputUri) else null,
        )
    }
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) launchCapture(capturePhoto) else {
            Toast.makeText(activity, R.string.toast_camera_permission, Toast.LENGTH_SHORT).show()
            cancel()
        }
    }

    private var pending: ValueCallback<Array<Uri>>? = null
    private var dialog: AlertDialog? = null
    private var allowMultiple = false
    private var acceptTypes: List<String> = listOf("*/*")
    private var cameraOutput: Uri? = null
    private var capturePhoto = true

    fun show(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A request still open is answered with null before the new callback replaces it.
        pending?.onReceiveValue(null)
        dialog?.dismiss()
        pending = callback
        acceptTypes = params.acceptTypes?.map { it.trim() }?.filter { it.isNotEmpty() }?.ifEmpty { null } ?: listOf("*/*")
        allowMultiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        return showSourceDialog()
    }

    private fun showSourceDialog(): Boolean {
        val labels = mutableListOf<Int>()
        if (accepts(MediaKind.IMAGE)) labels += R.string.file_picker_camera_photo
        if (accepts(MediaKind.VIDEO)) labels += R.string.file_picker_camera_video
        labels += R.string.file_picker_document
        // This happens only when neither images nor videos are accepted, e.g. [".pdf"]. The picker
        // then opens with no dialog.
        if (labels.size == 1) {
            openDocumentPicker()
            return true
        }
        val items = labels.map { activity.getString(it) }.toTypedArray()
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.file_picker_title)
            .setItems(items) { _, which ->
                when (labels[which]) {
                    R.string.file_picker_camera_photo -> requestCapture(true)
                    R.string.file_picker_camera_video -> requestCapture(false)
                    else -> openDocumentPicker()
                }
            }
            .setNegativeButton(R.string.file_picker_cancel) { _, _ -> cancel() }
            .setOnCancelListener { cancel() }
            .show()
        // Both branches return true, which tells WebView the callback will be answered later.
        return true
    }

    private fun accepts(kind: MediaKind): Boolean = acceptTypes.any { type ->
        val value = type.lowercase(Locale.ROOT)
        when (kind) {
            MediaKind.IMAGE -> value == "*/*" || value.startsWith("image") || value in IMAGE_EXTENSIONS
            MediaKind.VIDEO -> value == "*/*" || value.startsWith("video") || value in VIDEO_EXTENSIONS
        }
    }

    private fun requestCapture(photo: Boolean) {
        capturePhoto = photo
        // When permission is already granted, the camera intent launches directly; otherwise
        // permissionLauncher launches it.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) launchCapture(photo) else permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    private fun launchCapture(photo: Boolean) {
        // failAndCancel() returns Unit, so each return here also answers the callback with null.
        val file = createTempFile(if (photo) "jpg" else "mp4") ?: return failAndCancel()
        // getUriForFile throws if no provider matches the authority or covers the file's
        // directory; that case also fails the request.
        val uri = runCatching { FileProvider.getUriForFile(activity, authority(), file) }.getOrNull()
            ?: return failAndCancel()
        cameraOutput = uri
        // The grant flags let the camera app write into the provider URI.
        val intent = Intent(if (photo) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // If no app handles the capture intent, the launch throws and the user gets a toast.
        runCatching { cameraLauncher.launch(intent) }.onFailure { failAndCancel() }
    }

    private fun openDocumentPicker() {
        val mimeTypes = resolveMimeTypes()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimeTypes.size == 1) mimeTypes.first() else "*/*")
        if (mimeTypes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        runCatching { pickerLauncher.launch(intent) }.onFailure { failAndCancel() }
    }

    private fun urisFrom(result: ActivityResult): Array<Uri>? {
        if (result.resultCode != Activity.RESULT_OK) return null
        val data = result.data ?: return null
        val uris = mutableListOf<Uri>()
        // Multi-select results arrive in clipData and single results in data; both may be present,
        // so duplicate URIs are skipped.
        data.clipData?.let { clip -> for (i in 0 until clip.itemCount) clip.getItemAt(i)?.uri?.let { if (it !in uris) uris += it } }
        data.data?.let { if (it !in uris) uris += it }
        // An empty result is answered with null, the same as a cancel.
        return uris.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    private fun resolveMimeTypes(): List<String> {
        val values = linkedSetOf<String>()
        for (raw in acceptTypes) {
            val type = raw.lowercase(Locale.ROOT)
            when {
                type.isEmpty() || type == "*/*" -> return listOf("*/*")
                type.startsWith("image") -> values += "image/*"
                type.startsWith("video") -> values += "video/*"
                type.startsWith("audio") -> values += "audio/*"
                type.startsWith(".") -> values += extensionMime(type) ?: "*/*"
                type.contains("/") -> values += type
                else -> values += "*/*"
            }
        }
        // The linked set drops duplicates and keeps first-seen order.
        return values.toList().ifEmpty { listOf("*/*") }
    }

    /**
     * Covers the same extensions as IMAGE_EXTENSIONS and VIDEO_EXTENSIONS, plus ".pdf".
     */
    private fun extensionMime(extension: String): String? = when (extension) {
        ".jpg", ".jpeg", ".jpe" -> "image/jpeg"
        ".png" -> "image/png"
        ".gif" -> "image/gif"
        ".webp" -> "image/webp"
        ".heic", ".heif" -> "image/heic"
        ".mp4", ".m4v" -> "video/mp4"
        ".mov" -> "video/quicktime"
        ".3gp" -> "video/3gpp"
        ".pdf" -> "application/pdf"
        else -> null
    }

    private fun createTempFile(extension: String): File? {
        val dir = File(activity.cacheDir, "web_uploads")
        if (!dir.exists() && !dir.mkdirs()) return null
        // The name depends only on the current millisecond. If that file already exists,
        // createNewFile returns false and the capture fails.
        val file = File(dir, "upload_${System.currentTimeMillis()}.$extension")
        return runCatching { file.takeIf { it.createNewFile() } }.getOrNull()
    }

    /**
     * Example: package "a.b" gives the authority "a.b.fileprovider".
     */
    private fun authority() = "${activity.packageName}.fileprovider"

    private fun failAndCancel() {
        Toast.makeText(activity, R.string.toast_no_handler, Toast.LENGTH_SHORT).show()
        cancel()
    }

    /**
     * Clearing first makes repeated calls no-ops.
     */
    private fun cancel() {
        val callback = pending
        pending = null
        callback?.onReceiveValue(null)
    }

    private enum class MediaKind { IMAGE, VIDEO }

    private companion object {
        /**
         * Used by accepts() only. resolveMimeTypes maps extensions through extensionMime instead.
         */
        val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".jpe", ".png", ".gif", ".webp", ".heic", ".heif")
        val VIDEO_EXTENSIONS = setOf(".mp4", ".m4v", ".mov", ".3gp")
    }
}
