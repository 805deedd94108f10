/*
 * Turns a string into a square QR bitmap. zxing encodes it into a bit matrix, and each set module
 * becomes a black pixel while every other pixel becomes white.
 */
package com.evlalia.near.connect

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeRenderer {
    private const val SIZE = 512

    /**
     * Black modules on white, SIZE pixels square, with zxing's default quiet zone.
     */
    fun render(payload: String): Bitmap {
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, SIZE, SIZE)
        // Pixels are filled row by row. In a 512-wide matrix, index 1030 reads column 6 (1030 %
        // 512) of row 2 (1030 / 512).
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix[i % matrix.width, i / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
