package com.evlalia.near.ui

/**
 * Visible only in this file. createInvitation writes the INVITATION name as a plain string.
 */
private enum class ConnectStep {
    OPTIONS,
    INVITATION,
    SCAN,
    RECOGNIZED,
}
