package com.evlalia.near

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.evlalia.near.connect.QrCodeRenderer
import com.journeyapps.barcodescanner.BarcodeView
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.util.ReflectionHelpers

/**
 * Feeds QR codes to the app under Robolectric: a picked image, and a frame of the shadow camera.
 */
object QrTestFrames {
    /** Writes [bitmap] as a PNG to [file] and serves it behind a photo-picker style content Uri. */
    fun imageUri(bitmap: Bitmap, file: File): Uri {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/${file.name.hashCode()}")
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        shadowOf(resolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    /** The back camera the scanner opens. ShadowCamera's list is static: clearCameraInfo() after. */
    fun addBackCamera() {
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }

    /** Runs the main looper in short steps while the scanner's own threads work. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * Reports the preview surface the shadow never creates, waits until the scanner asks for a
     * frame, and sends an NV21 frame whose Y plane holds [payload]'s QR code (QrCodeRenderer) in
     * its centre. The decoded text then reaches the main looper: idle it.
     */
    fun sendFrame(root: View, payload: String, codeSize: Int = 160) {
        val barcodeView = requireNotNull(find(root) { it is BarcodeView }) as BarcodeView
        idleUntil { ReflectionHelpers.getField<Rect?>(barcodeView, "surfaceRect") != null }
        val surfaceRect = ReflectionHelpers.getField<Rect>(barcodeView, "surfaceRect")
        val surfaceView = requireNotNull(find(barcodeView) { it is SurfaceView }) as SurfaceView
        shadowOf(surfaceView).fakeSurfaceHolder
            .emitSurfaceChanged(PixelFormat.RGBX_8888, surfaceRect.width(), surfaceRect.height())
        var camera: Camera? = null
        idleUntil {
            camera = ReflectionHelpers.getField<Any?>(barcodeView, "cameraInstance")
                ?.let { ReflectionHelpers.getField<Any?>(it, "cameraManager") }
                ?.let { ReflectionHelpers.getField<Camera?>(it, "camera") }
            camera?.let { ReflectionHelpers.getField<Any?>(shadowOf(it), "previewCallback") } != null
        }
        // The scanner picks the preview size; the shadow hands the frame to its one-shot callback.
        val size = camera!!.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(nv21Frame(QrCodeRenderer.render(payload), size.width, size.height, codeSize))
    }

    /** White frame, [code] scaled to codeSize pixels in the centre of the Y plane, neutral chroma. */
    private fun nv21Frame(code: Bitmap, width: Int, height: Int, codeSize: Int): ByteArray {
        val frame = ByteArray(width * height * 3 / 2) { i -> if (i < width * height) -1 else -128 }
        val left = (width - codeSize) / 2
        val top = (height - codeSize) / 2
        for (y in 0 until codeSize) for (x in 0 until codeSize) {
            val pixel = code.getPixel(x * code.width / codeSize, y * code.height / codeSize)
            if (Color.red(pixel) < 128) frame[(top + y) * width + left + x] = 0
        }
        return frame
    }

    private fun find(view: View, predicate: (View) -> Boolean): View? {
        if (predicate(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), predicate)?.let { return it }
        return null
    }
}
