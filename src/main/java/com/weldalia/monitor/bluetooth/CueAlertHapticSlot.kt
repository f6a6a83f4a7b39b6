/*
 * Maps haptic slots to and from integer wire values.
 */
package com.weldalia.monitor.bluetooth

enum class CueAlertHapticSlot(val wireValue: Int) {
    NONE(0),
    LEFT(1),
    RIGHT(2);

    companion object {
        /**
         * Unknown values, such as 7, decode to NONE rather than throwing.
         */
        fun fromWire(value: Int): CueAlertHapticSlot =
                entries.firstOrNull { it.wireValue == value } ?: NONE
    }
}
