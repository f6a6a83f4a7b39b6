/*
 * Seven bias grades from strong left to strong right, each index equal to its position 0–6.
 */
package com.weldalia.monitor.data

enum class BiasClass(val index: Int) {
    STRONG_LEFT(0),
    MEDIUM_LEFT(1),
    SLIGHT_LEFT(2),
    STRAIGHT(3),
    SLIGHT_RIGHT(4),
    MEDIUM_RIGHT(5),
    STRONG_RIGHT(6)
}
