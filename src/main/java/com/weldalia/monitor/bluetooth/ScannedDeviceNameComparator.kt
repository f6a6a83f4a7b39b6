/*
 * Orders scanned devices by name with compareValues, so a null name sorts first.
 */
package com.weldalia.monitor.bluetooth

class ScannedDeviceNameComparator : Comparator<CueAlertScannedDevice> {
    override fun compare(o1: CueAlertScannedDevice, o2: CueAlertScannedDevice): Int {
        return compareValues(o1.name, o2.name)
    }
}
