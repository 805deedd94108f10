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
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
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

    /**
     * zxing misses about 1 in 150 perfectly drawn codes, in a picked image and in a camera frame
     * alike. The QR jobs take an invitation whose code it reads both ways (the frame upright or
     * turned), so that they fail only where the app does.
     */
    fun readable(payload: String): Boolean {
        val code = QrCodeRenderer.render(payload)
        val pixels = IntArray(code.width * code.height).also { code.getPixels(it, 0, code.width, 0, 0, code.width, code.height) }
        val frame = nv21Frame(code, 240, 240, 160)
        val turned = ByteArray(frame.size) { i -> if (i < 240 * 240) frame[(i % 240) * 240 + 239 - i / 240] else -128 }
        val image = runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(code.width, code.height, pixels))), mapOf(DecodeHintType.TRY_HARDER to true)) }
        return image.isSuccess && listOf(frame, turned).all { runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(it, 240, 240, 0, 0, 240, 240, false)))) }.isSuccess }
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
