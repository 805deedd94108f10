/*
 * Finds the text of a QR code in an image picked by the user. A worker thread reads the file
 * through the content resolver, turns it into ARGB pixels, and has zxing binarize and scan them.
 * Whether it succeeds or fails, the outcome is posted back to the main looper.
 */
package com.evlalia.near.connect

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlin.concurrent.thread

object QrImageDecoder {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reads and decodes on a background thread. onResult runs on the main thread, and fails when
     * the image cannot be read or holds no QR code.
     */
    fun decode(context: Context, uri: Uri, onResult: (Result<String>) -> Unit) {
        // The worker captures only this resolver, which comes from the application context, and
        // not the context the caller passed in.
        val resolver = context.applicationContext.contentResolver
        thread {
            // Any throw becomes a failed Result instead of escaping the thread. This covers a null
            // stream, an undecodable file and zxing's not-found error.
            val result = runCatching {
                val bitmap = requireNotNull(resolver.openInputStream(uri)).use(BitmapFactory::decodeStream)
                    ?: error("Unreadable image")
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                // TRY_HARDER makes zxing search the single still image more thoroughly.
                QRCodeReader().decode(
                    BinaryBitmap(HybridBinarizer(source)),
                    mapOf(DecodeHintType.TRY_HARDER to true),
                ).text
            }
            mainHandler.post { onResult(result) }
        }
    }
}
