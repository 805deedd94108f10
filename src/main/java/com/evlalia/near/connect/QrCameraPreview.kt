package com.evlalia.near.connect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.CameraPreview
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Decodes one QR code and passes its text to onPayload. The camera runs only while the activity
 * is resumed, and is released on pause and when the preview leaves the composition.
 */
@Composable
fun QrCameraPreview(
    onPayload: (String) -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentOnPayload by rememberUpdatedState(onPayload)
    val currentOnFailure by rememberUpdatedState(onFailure)
    val barcodeView = remember {
        BarcodeView(context).apply {
            // Must be set before the view is attached. A SurfaceView then carries the preview.
            isUseTextureView = false
            decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
            addStateListener(object : CameraPreview.StateListener {
                override fun previewSized() = Unit
                override fun previewStarted() = Unit
                override fun previewStopped() = Unit
                override fun cameraError(error: Exception) = currentOnFailure()
                override fun cameraClosed() = Unit
            })
            decodeSingle { currentOnPayload(it.text) }
        }
    }
    // Adding the observer to an already resumed lifecycle delivers ON_RESUME at once.
    DisposableEffect(lifecycle, barcodeView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> barcodeView.resume()
                Lifecycle.Event.ON_PAUSE -> barcodeView.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            barcodeView.pause()
        }
    }
    AndroidView(factory = { barcodeView }, modifier = modifier)
}
