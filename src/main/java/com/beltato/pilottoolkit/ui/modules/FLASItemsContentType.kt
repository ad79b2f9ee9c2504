/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package com.beltato.pilottoolkit.ui.modules

class FLASItemsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
