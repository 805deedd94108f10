/*
 * Pairs a device id with the owner token that the relay client sends as a header.
 */
package com.evlalia.near.messaging

data class DeviceProfile(val deviceId: String, val ownerToken: String)
