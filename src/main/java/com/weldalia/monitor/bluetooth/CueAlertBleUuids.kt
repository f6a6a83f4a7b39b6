/*
 * Defines the Bluetooth LE UUIDs the app uses for the band's service and characteristics, parsed
 * from strings once when this object is first accessed.
 */
package com.weldalia.monitor.bluetooth

import java.util.UUID

/**
 * A malformed string would make UUID.fromString throw, failing this object's initialization on
 * first use.
 */
object CueAlertBleUuids {
    /**
     * Custom entries share one suffix and differ only in the second group, counting 0001 to 0010;
     * any new entry must stay unique.
     */
    val service: UUID = UUID.fromString("7c4a0001-9b2c-4949-9e91-5fd0d1039c9f")
    val info: UUID = UUID.fromString("7c4a0002-9b2c-4949-9e91-5fd0d1039c9f")
    val telemetry: UUID = UUID.fromString("7c4a0003-9b2c-4949-9e91-5fd0d1039c9f")
    val stroke: UUID = UUID.fromString("7c4a0004-9b2c-4949-9e91-5fd0d1039c9f")
    val ledControl: UUID = UUID.fromString("7c4a0005-9b2c-4949-9e91-5fd0d1039c9f")
    val rawStream: UUID = UUID.fromString("7c4a0006-9b2c-4949-9e91-5fd0d1039c9f")
    val collectorControl: UUID = UUID.fromString("7c4a0007-9b2c-4949-9e91-5fd0d1039c9f")
    val auth: UUID = UUID.fromString("7c4a0008-9b2c-4949-9e91-5fd0d1039c9f")
    val settings: UUID = UUID.fromString("7c4a0009-9b2c-4949-9e91-5fd0d1039c9f")
    val otaControl: UUID = UUID.fromString("7c4a000a-9b2c-4949-9e91-5fd0d1039c9f")
    val otaData: UUID = UUID.fromString("7c4a000b-9b2c-4949-9e91-5fd0d1039c9f")
    val diagState: UUID = UUID.fromString("7c4a000c-9b2c-4949-9e91-5fd0d1039c9f")
    val diagControl: UUID = UUID.fromString("7c4a000d-9b2c-4949-9e91-5fd0d1039c9f")
    val diagStream: UUID = UUID.fromString("7c4a000e-9b2c-4949-9e91-5fd0d1039c9f")
    val hapticPreview: UUID = UUID.fromString("7c4a000f-9b2c-4949-9e91-5fd0d1039c9f")
    val strokeProfile: UUID = UUID.fromString("7c4a0010-9b2c-4949-9e91-5fd0d1039c9f")
    /**
     * cccd does not follow that numbering.
     */
    val cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
