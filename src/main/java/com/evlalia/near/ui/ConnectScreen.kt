/*
 * Runs the flow for connecting to a peer by invitation. A saveable step string picks one of four
 * views, and callbacks from those views move between the steps. Creating an invitation runs
 * onCreateInvitation in a coroutine and shows the returned payload as a QR code that can be shared
 * as text. A camera scan, an imported image and an initial payload all feed a string into
 * handlePayload, which decodes it with NearInvitationCodec and either moves to the recognized step
 * or sets an error string resource. Accepting decodes the stored payload again, runs
 * onAcceptInvitation and passes its result to onConnected. The error values and the in-progress
 * flag are shared by the options view and the recognized view.
 */
package com.evlalia.near.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evlalia.near.R
import com.evlalia.near.connect.InvitationDecodeResult
import com.evlalia.near.connect.NearInvitation
import com.evlalia.near.connect.NearInvitationCodec
import com.evlalia.near.connect.QrCameraPreview
import com.evlalia.near.connect.QrCodeRenderer
import com.evlalia.near.connect.QrImageDecoder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
fun ConnectScreen(
    onBack: () -> Unit,
    onCreateInvitation: suspend () -> String,
    onAcceptInvitation: suspend (NearInvitation) -> String,
    onConnected: (String) -> Unit,
    initialPayload: String? = null,
    onInitialPayloadConsumed: () -> Unit = {},
) {
    // The context is used for the camera permission check, image decoding and starting the share
    // chooser.
    val context = LocalContext.current
    // This is resolved during composition because stringResource is composable and cannot be
    // called inside the onShare lambda.
    val shareInvitationTitle = stringResource(R.string.share_invitation_title)
    // Coroutines started here are cancelled when the screen leaves composition, which is why both
    // request handlers check for CancellationException.
    val scope = rememberCoroutineScope()
    // The current step is saved by its enum name.
    var step by rememberSaveable { mutableStateOf(ConnectStep.OPTIONS.name) }
    // Holds the payload returned by onCreateInvitation. The INVITATION step requires it to be
    // non-null, so it is always set before the step changes.
    var invitationPayload by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the last payload that decoded as Valid. handlePayload sets it before switching to
    // RECOGNIZED, which requires it.
    var recognizedPayload by rememberSaveable { mutableStateOf<String?>(null) }
    // Zero means no error. Any other value is a string resource id, and only ConnectOptions
    // displays it.
    var errorRes by rememberSaveable { mutableIntStateOf(0) }
    // Holds the message of a failed create or accept request. Both ConnectOptions and
    // RecognizedView show it.
    var connectionError by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved: a recreation cancels the request that set it, so it must start false again.
    var isConnecting by remember { mutableStateOf(false) }

    // This is the single entry point for payloads from the initial value, the scanner, image
    // import and the re-check on accept. Only a Valid result changes the step. Expired or Invalid
    // only sets errorRes and leaves the current step as it is. The decoded invitation is dropped
    // here, and later views decode the stored string again.
    fun handlePayload(payload: String) {
        when (val result = NearInvitationCodec.decode(payload)) {
            is InvitationDecodeResult.Valid -> {
                recognizedPayload = payload
                errorRes = 0
                step = ConnectStep.RECOGNIZED.name
            }
            InvitationDecodeResult.Expired -> errorRes = R.string.expired_invitation
            InvitationDecodeResult.Invalid -> errorRes = R.string.invalid_invitation
        }
    }

    // This is keyed on initialPayload, so it runs again only when a different value arrives, and a
    // null value does nothing. After handling, onInitialPayloadConsumed is called so the caller
    // can clear the value.
    LaunchedEffect(initialPayload) {
        initialPayload?.let {
            handlePayload(it)
            onInitialPayloadConsumed()
        }
    }

    // Receives the answer to the camera permission request started by onScan. A grant opens the
    // scanner directly. A denial sets an error and stays on OPTIONS.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            errorRes = 0
            step = ConnectStep.SCAN.name
        } else {
            errorRes = R.string.camera_permission_required
        }
    }
    // PickVisualMedia returns a null uri when the picker is dismissed, and in that case nothing
    // changes.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // A successful read goes through handlePayload, which may itself set the expired or
            // invalid error. A failed read sets the read-failed error instead.
            QrImageDecoder.decode(context, uri) { result ->
                result.onSuccess(::handlePayload)
                if (result.isFailure) {
                    errorRes = R.string.qr_read_failed
                }
            }
        }
    }

    // The step is only ever written from ConnectStep constant names, so valueOf finds a match for
    // each value this screen stores.
    when (ConnectStep.valueOf(step)) {
        ConnectStep.OPTIONS -> ConnectOptions(
            errorRes = errorRes,
            onCreate = {
                isConnecting = true
                connectionError = null
                scope.launch {
                    try {
                        // The step changes only after the payload arrives, so InvitationView's
                        // requireNotNull holds. A failure leaves the step on OPTIONS.
                        invitationPayload = onCreateInvitation()
                        errorRes = 0
                        step = ConnectStep.INVITATION.name
                    } catch (e: Exception) {
                        // The exception message may be null. ConnectOptions then shows nothing,
                        // since it skips null or blank text. Leaving the screen cancels the
                        // request, which is no error to show.
                        if (e !is CancellationException) connectionError = e.message
                    } finally {
                        // This runs on success, failure and cancellation, so the create card is
                        // enabled again in every case.
                        isConnecting = false
                    }
                }
            },
            onScan = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The permission is already granted, so the scanner opens without a system
                    // dialog.
                    errorRes = 0
                    step = ConnectStep.SCAN.name
                } else {
                    // The outcome arrives later in the cameraLauncher callback above.
                    cameraLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            onImport = {
                imageLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
            onBack = onBack,
            isConnecting = isConnecting,
            connectionError = connectionError,
        )
        // The payload and the step are both saved, so after a recreation this step still finds its
        // payload.
        ConnectStep.INVITATION -> InvitationView(
            payload = requireNotNull(invitationPayload),
            onShare = { payload ->
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    // The raw payload string is shared as plain text, so the receiver can pass it
                    // back in as initialPayload or paste it.
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, payload)
                }
                context.startActivity(Intent.createChooser(sendIntent, shareInvitationTitle))
            },
            onDone = { step = ConnectStep.OPTIONS.name },
            onBack = { step = ConnectStep.OPTIONS.name },
        )
        // Each decoded code goes to handlePayload. A valid code moves to RECOGNIZED. An expired or
        // invalid code sets errorRes but keeps this step, because only a scanner failure returns
        // to OPTIONS.
        ConnectStep.SCAN -> ScanView(
            onPayload = ::handlePayload,
            onFailure = {
                errorRes = R.string.qr_scanner_failed
                step = ConnectStep.OPTIONS.name
            },
            onBack = { step = ConnectStep.OPTIONS.name },
        )
        // A payload that expired while shown goes back to OPTIONS with its error instead of
        // being accepted.
        ConnectStep.RECOGNIZED -> RecognizedView(
            payload = requireNotNull(recognizedPayload),
            isConnecting = isConnecting,
            connectionError = connectionError,
            onAccept = {
                val invitation = (NearInvitationCodec.decode(requireNotNull(recognizedPayload)) as? InvitationDecodeResult.Valid)?.invitation
                    ?: return@RecognizedView run {
                        // handlePayload sets errorRes to the expired or invalid message. The step
                        // is then forced to OPTIONS, the only view that displays errorRes.
                        handlePayload(requireNotNull(recognizedPayload))
                        step = ConnectStep.OPTIONS.name
                    }
                isConnecting = true
                connectionError = null
                scope.launch {
                    try {
                        // isConnecting is cleared before onConnected so the flag is already false
                        // if the caller navigates away.
                        val ticket = onAcceptInvitation(invitation)
                        isConnecting = false
                        onConnected(ticket)
                    } catch (e: Exception) {
                        // The accept path handles errors the same way as the create path: a
                        // cancellation clears the flag but shows no message.
                        if (e !is CancellationException) connectionError = e.message
                        isConnecting = false
                    }
                }
            },
            onBack = { step = ConnectStep.OPTIONS.name },
        )
    }
}

/**
 * Values are stored in saved state by name, so the constant names act as keys for restoring the
 * step.
 */
private enum class ConnectStep {
    OPTIONS, INVITATION, SCAN, RECOGNIZED
}

/**
 * Shows a header with notices and any errors, followed by three action cards. Only the create card
 * is disabled while a request is running.
 */
@Composable
private fun ConnectOptions(
    errorRes: Int,
    onCreate: () -> Unit,
    onScan: () -> Unit,
    onImport: () -> Unit,
    onBack: () -> Unit,
    isConnecting: Boolean,
    connectionError: String?,
) {
    ConnectScaffold(stringResource(R.string.connect), onBack) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 20.dp,
                end = 20.dp,
                top = padding.calculateTopPadding() + 20.dp,
                bottom = padding.calculateBottomPadding() + 20.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header texts and both error lines share one item, so they scroll together above
            // the cards.
            item {
                Text(stringResource(R.string.connect_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.invitation_expiry))
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.invitation_preview_notice),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Zero is the no-error value from ConnectScreen. It is not a valid resource id, so
                // stringResource must not be called with it.
                if (errorRes != 0) {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(errorRes), color = MaterialTheme.colorScheme.error)
                }
                // isNullOrBlank also smart-casts connectionError to a non-null String for the Text
                // below.
                if (!connectionError.isNullOrBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(connectionError, color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.height(16.dp))
            }
            item {
                // Disabling this card blocks a second create request while one is in flight. The
                // scan and import cards stay enabled.
                ConnectAction(
                    icon = Icons.Outlined.QrCode2,
                    title = stringResource(R.string.create_invitation),
                    subtitle = stringResource(R.string.create_invitation_description),
                    onClick = onCreate,
                    enabled = !isConnecting,
                )
            }
            item {
                ConnectAction(
                    icon = Icons.Outlined.CameraAlt,
                    title = stringResource(R.string.scan_qr),
                    subtitle = stringResource(R.string.scan_qr_description),
                    onClick = onScan,
                )
            }
            item {
                ConnectAction(
                    icon = Icons.Outlined.Image,
                    title = stringResource(R.string.import_qr),
                    subtitle = stringResource(R.string.import_qr_description),
                    onClick = onImport,
                )
            }
        }
    }
}

/**
 * Shows the created payload as a QR code with its expiry time, a share button and a done button.
 */
@Composable
private fun InvitationView(
    payload: String,
    onShare: (String) -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    // A payload that has expired since it was made no longer decodes as Valid and hides the
    // expiry line.
    val invitation = (NearInvitationCodec.decode(payload) as? InvitationDecodeResult.Valid)?.invitation
    // Keyed on payload, so the bitmap is rendered once per payload instead of on every
    // recomposition.
    val qrBitmap = remember(payload) { QrCodeRenderer.render(payload) }
    // Keyed on the expiry instant. The result is null when the payload no longer decodes as Valid,
    // and the expiry line is then skipped.
    val expiryText = remember(invitation?.expiresAt) {
        invitation?.let { inv ->
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withZone(ZoneId.systemDefault())
                .format(inv.expiresAt)
        }
    }
    ConnectScaffold(stringResource(R.string.invitation_ready), onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The white background plus 8dp of padding gives the code a light border whatever the
            // theme colours are.
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.invitation_ready),
                modifier = Modifier
                    .size(280.dp)
                    .background(Color.White)
                    .padding(8.dp),
            )
            Spacer(Modifier.height(20.dp))
            expiryText?.let {
                Text(
                    stringResource(R.string.invitation_valid_until, it),
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.invitation_preview_notice),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
            // Share sends the same raw payload string that is encoded in the QR code.
            Button(onClick = { onShare(payload) }, content = shareInvitationButton)
            Spacer(Modifier.height(8.dp))
            // Done and back both return to OPTIONS. invitationPayload stays saved, but it is shown
            // again only after a new create.
            OutlinedButton(onClick = onDone, content = doneButton)
        }
    }
}

/**
 * Shows the camera preview between an instruction line and a cancel button that acts like back.
 */
@Composable
private fun ScanView(
    onPayload: (String) -> Unit,
    onFailure: () -> Unit,
    onBack: () -> Unit,
) {
    ConnectScaffold(stringResource(R.string.scan_qr), onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.scan_instruction), textAlign = TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            // weight(1f) lets the preview take all the height left between the instruction and the
            // cancel button.
            QrCameraPreview(
                onPayload = onPayload,
                onFailure = onFailure,
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onClick = onBack, content = cancelButton)
        }
    }
}

/**
 * Confirms a recognized invitation, shows its expiry and any request error, and offers the accept
 * button.
 */
@Composable
private fun RecognizedView(
    payload: String,
    isConnecting: Boolean,
    connectionError: String?,
    onAccept: () -> Unit,
    onBack: () -> Unit,
) {
    // A safe cast, as in InvitationView. A payload that no longer decodes as Valid just hides the
    // expiry line.
    val invitation = (NearInvitationCodec.decode(payload) as? InvitationDecodeResult.Valid)?.invitation
    // Unlike InvitationView, this value is not remembered, so the format runs on each
    // recomposition.
    val expiryText = invitation?.let { inv ->
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault())
            .format(inv.expiresAt)
    }
    ConnectScaffold(stringResource(R.string.invitation_recognized), onBack) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = Icons.Outlined.QrCode2,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(64.dp),
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    stringResource(R.string.invitation_recognized),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.invitation_recognized_description),
                    textAlign = TextAlign.Center,
                )
                expiryText?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.invitation_valid_until, it), style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(24.dp))
                // A failed accept keeps this view open with the message shown above the button, so
                // the user can retry.
                if (!connectionError.isNullOrBlank()) {
                    Text(connectionError, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                }
                // Disabled while a request runs, so repeated taps do not start a second
                // onAcceptInvitation call.
                Button(onClick = onAccept, enabled = !isConnecting, content = acceptInvitationButton)
            }
        }
    }
}

/**
 * A full-width card row with an icon, a title, a subtitle and a trailing arrow. The whole card is
 * the click target, and a disabled card ignores clicks.
 */
@Composable
private fun ConnectAction(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    Card(modifier = Modifier.fillMaxWidth(), onClick = onClick, enabled = enabled) {
        ListItem(
            leadingContent = {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            },
            headlineContent = { Text(title, fontWeight = FontWeight.SemiBold) },
            supportingContent = { Text(subtitle) },
            trailingContent = {
                Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null)
            },
        )
    }
}

/**
 * Gives each step the same top bar with a title and back action. Callers must apply the scaffold's
 * inner padding to their content, either with padding(padding) or as contentPadding.
 */
@Composable
private fun ConnectScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        topBar = { NearTopAppBar(title, onBack) },
        content = content,
    )
}
