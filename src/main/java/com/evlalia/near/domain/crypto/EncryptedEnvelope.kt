/*
 * Pairs an id with ciphertext. Data-class equality compares the array by reference.
 */
package com.evlalia.near.domain.crypto

data class EncryptedEnvelope(val id: String, val ciphertext: ByteArray)
