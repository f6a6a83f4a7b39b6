/*
 * Maps LED roles to integer wire codes.
 */
package com.weldalia.monitor.bluetooth

enum class CueAlertLedRole(val wireValue: Int) {
    NORMAL(0),
    LOW_BATTERY(1),
    CHARGING(2),
    CHARGED(3),
    LEFT_BIAS(4),
    RIGHT_BIAS(5),
    NO_BIAS(6);

    companion object {
        /**
         * Linear scan; an unmatched code such as 7 returns NORMAL rather than throwing.
         */
        fun fromWire(value: Int): CueAlertLedRole {
            return entries.firstOrNull { it.wireValue == value } ?: NORMAL
        }
    }
}
