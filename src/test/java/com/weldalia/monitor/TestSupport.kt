package com.weldalia.monitor

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (where view models collect) until the condition holds, while the work that
 * the app sends to Dispatchers.IO goes on in its own threads. advanceMs moves the looper's clock on
 * at each turn, for code that waits with delay() on the main thread.
 */
fun waitFor(timeoutMs: Long = 15_000, advanceMs: Long = 0, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(advanceMs))
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met in $timeoutMs ms")
        Thread.sleep(5)
    }
}
