/*
 * Bias direction labels; UP and DOWN sit alongside left, right and center.
 */
package com.weldalia.monitor.data

enum class BiasDirection {
    LEFT, RIGHT, UP, DOWN, CENTER
}
