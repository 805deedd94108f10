package com.evlalia.near.messaging

/**
 * Status only moves forward in enum declaration order, so reordering constants changes results.
 */
fun MessageDeliveryStatus.advanceTo(candidate: MessageDeliveryStatus): MessageDeliveryStatus =
    if (candidate.ordinal > ordinal) candidate else this
