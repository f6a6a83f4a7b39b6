/*
 * Band connection stages, declared from disconnected through subscribing to connected, plus error.
 */
package com.weldalia.monitor.data

enum class BandConnectionPhase {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    DISCOVERING,
    SUBSCRIBING,
    CONNECTED,
    ERROR
}
