/*
 * Release details that the relay client returns from getLatestAppVersion.
 */
package com.evlalia.near.messaging

data class LatestAppVersion(
    val versionName: String,
    val versionCode: Int,
    val downloadUrl: String,
)
