/*
 * Holds the current screen and selected contact as Compose state, so reads in composition
 * recompose when they change. Only openConversation sets a contact and goBack clears it, while the
 * other openers keep it. Every back step returns to the chat list.
 */
package com.evlalia.near.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class NearNavigator(initialScreen: NearScreen = NearScreen.CHAT_LIST) {
    var screen by mutableStateOf(initialScreen)
        private set

    var selectedContactId by mutableStateOf<String?>(null)
        private set

    fun openConnect() {
        screen = NearScreen.CONNECT
    }

    fun openConversation(contactId: String) {
        selectedContactId = contactId
        screen = NearScreen.CONVERSATION
    }

    fun openSettings() {
        screen = NearScreen.SETTINGS
    }

    fun openLock() {
        screen = NearScreen.LOCK
    }

    fun goBack() {
        screen = NearScreen.CHAT_LIST
        selectedContactId = null
    }
}
