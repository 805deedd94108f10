package com.evlalia.near.messaging

/**
 * Status code and body text; private, so visible only in this file.
 */
private data class HttpResponse(val status: Int, val body: String)
