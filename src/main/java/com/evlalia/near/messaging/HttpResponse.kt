package com.evlalia.near.messaging

/**
 * Status code and body text of one relay response, as AzureRelayClient's request() returns it.
 */
internal data class HttpResponse(val status: Int, val body: String)
