/*
 * Decoding outcome: a usable invitation, an expired one, or malformed input.
 */
package com.evlalia.near.connect

sealed interface InvitationDecodeResult {
    data class Valid(val invitation: NearInvitation) : InvitationDecodeResult
    data object Expired : InvitationDecodeResult
    data object Invalid : InvitationDecodeResult
}
