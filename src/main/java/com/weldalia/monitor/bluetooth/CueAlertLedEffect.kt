/*
 * Maps LED effects to and from integer wire values.
 */
package com.weldalia.monitor.bluetooth

enum class CueAlertLedEffect(val wireValue: Int) {
    SOLID(0),
    BLINK(1),
    BREATHE(2);

    companion object {
        /**
         * Unknown values, such as 5, decode to SOLID rather than throwing.
         */
        fun fromWire(value: Int): CueAlertLedEffect =
                entries.firstOrNull { it.wireValue == value } ?: SOLID
    }
}
