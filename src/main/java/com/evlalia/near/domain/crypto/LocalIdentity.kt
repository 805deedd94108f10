/*
 * Wraps the public identifier returned by NearCrypto.createLocalIdentity.
 */
package com.evlalia.near.domain.crypto

data class LocalIdentity(val publicId: String)
