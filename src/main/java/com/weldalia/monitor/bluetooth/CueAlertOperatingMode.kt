/*
 * Two operating modes with integer wire codes.
 */
package com.weldalia.monitor.bluetooth

enum class CueAlertOperatingMode(val wireValue: Int) {
    PRODUCT_TEST(0),
    DATA_COLLECTION(1);

    companion object {
        /**
         * Unknown codes, e.g. 5, decode as PRODUCT_TEST.
         */
        fun fromWire(value: Int): CueAlertOperatingMode {
            return entries.firstOrNull { it.wireValue == value } ?: PRODUCT_TEST
        }
    }
}
