/*
 * Declares suspend operations for identity creation, pre-key bundle exchange, per-device
 * encryption and decryption, safety codes, device revocation, and state export and import as byte
 * arrays.
 */
package com.evlalia.near.domain.crypto

interface NearCrypto {
    suspend fun createLocalIdentity(): LocalIdentity
    suspend fun createPreKeyBundle(): ByteArray
    suspend fun processPreKeyBundle(bundle: ByteArray)
    suspend fun encrypt(recipient: DeviceAddress, plaintext: ByteArray): EncryptedEnvelope
    suspend fun decrypt(sender: DeviceAddress, envelope: EncryptedEnvelope): ByteArray
    suspend fun safetyCode(relationshipId: String): String
    suspend fun revokeDevice(device: DeviceAddress)
    suspend fun exportEncryptedState(): ByteArray
    suspend fun importEncryptedState(archive: ByteArray)
}
