/*
 * Turns an index into a key by passing items[index] to key. The index must be within the list.
 */
package com.beltato.pilottoolkit.ui.modules

class FLASItemsKey(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
