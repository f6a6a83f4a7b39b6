/*
 * Adapts a per-item key lambda to an index lookup; a bad index throws.
 */
package com.weldalia.monitor.ui.screens

class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
