/*
 * Describes each signal key emitted by DerivedSignalComputer: its unit, display label and whether
 * it is raw or derived. It also names a default subset of those keys.
 */
package com.weldalia.monitor.signals

object SignalCatalog {
    const val DERIVED_VERSION = "adaptive_tilt_v2"

    /**
     * The insertion order matches the map returned by DerivedSignalComputer.compute. The keys also
     * build the empty result when there is no full sample row.
     */
    val signals: LinkedHashMap<String, SignalInfo> = linkedMapOf(
        "ax_g" to SignalInfo(unit = "g", label = "Accel X", group = "raw"),
        "ay_g" to SignalInfo(unit = "g", label = "Accel Y", group = "raw"),
        "az_g" to SignalInfo(unit = "g", label = "Accel Z", group = "raw"),
        "gx_dps" to SignalInfo(unit = "dps", label = "Gyro X", group = "raw"),
        "gy_dps" to SignalInfo(unit = "dps", label = "Gyro Y", group = "raw"),
        "gz_dps" to SignalInfo(unit = "dps", label = "Gyro Z", group = "raw"),
        "lin_x_ms2" to SignalInfo(unit = "m/s^2", label = "Linear X", group = "derived"),
        "lin_y_ms2" to SignalInfo(unit = "m/s^2", label = "Linear Y", group = "derived"),
        "lin_z_ms2" to SignalInfo(unit = "m/s^2", label = "Linear Z", group = "derived"),
        "lin_xy_ms2" to SignalInfo(unit = "m/s^2", label = "Linear XY", group = "derived"),
        "gyro_mag_dps" to SignalInfo(unit = "dps", label = "Gyro Mag", group = "derived"),
        "roll_deg" to SignalInfo(unit = "deg", label = "Roll", group = "derived"),
        "pitch_deg" to SignalInfo(unit = "deg", label = "Pitch", group = "derived"),
    )

    /**
     * Seven of the thirteen keys in signals; each one must exist there.
     */
    val defaultSignals: List<String> = listOf(
        "ax_g",
        "ay_g",
        "az_g",
        "lin_xy_ms2",
        "gyro_mag_dps",
        "roll_deg",
        "pitch_deg",
    )
}
