package com.weldalia.monitor.ui.screens

// Yields null for every item.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means no non-null key can come back.
     */
    override fun invoke(item: Any?): Nothing? = null
}
