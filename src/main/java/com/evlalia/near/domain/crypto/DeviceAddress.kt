/*
 * Pairs an identity id with a numeric device id to name one device.
 */
package com.evlalia.near.domain.crypto

data class DeviceAddress(val identityId: String, val deviceId: Int)
