/*
 * Lists the screens NearNavigator can show, and CHAT_LIST is its default.
 */
package com.evlalia.near.ui

enum class NearScreen { CHAT_LIST, CONNECT, CONVERSATION, SETTINGS, LOCK }
