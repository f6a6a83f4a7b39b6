/*
 * Orders scanned devices by the wrapped comparator, and compares addresses only when it reports a
 * tie, so devices with equal names still get an order.
 */
package com.weldalia.monitor.bluetooth

class ThenByAddressComparator(
    private val thenByComparator: Comparator<CueAlertScannedDevice>,
) : Comparator<CueAlertScannedDevice> {
    override fun compare(o1: CueAlertScannedDevice, o2: CueAlertScannedDevice): Int {
        val cmp = thenByComparator.compare(o1, o2)
        if (cmp != 0) return cmp
        return compareValues(o1.address, o2.address)
    }
}
