/*
 * Holds one process-wide session store, collector manager and export builder, created together on
 * the first initialize call. The manager and the builder share that store. Reading the properties
 * before initialize throws, because they are lateinit.
 */
package com.weldalia.monitor.platform

import android.content.Context
import com.weldalia.monitor.export.SessionExportBuilder

object CueAlertAppServices {
    /**
     * Volatile so the unlocked check sees another thread's write.
     */
    @Volatile
    private var initialized = false

    lateinit var sessionStore: CueAlertSessionStore
        private set

    lateinit var collectorManager: CueAlertCollectorManager
        private set

    lateinit var exportBuilder: SessionExportBuilder
        private set

    fun initialize(context: Context) {
        if (initialized) {
            return
        }
        synchronized(this) {
            if (initialized) {
                return
            }
            val appContext = context.applicationContext
            sessionStore = CueAlertSessionStore(appContext)
            collectorManager = CueAlertCollectorManager(appContext, sessionStore)
            exportBuilder = SessionExportBuilder(appContext, sessionStore)
            // Set last, so any thread that reads true also sees all three fields assigned.
            initialized = true
        }
    }
}
