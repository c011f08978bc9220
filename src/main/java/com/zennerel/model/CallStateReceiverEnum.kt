/*
 * Enum names serve as broadcast action strings for call-state changes.
 */
package com.zennerel.model

enum class CallStateReceiverEnum {
    INCOMING,
    OUTGOING,
    ENDED
}
