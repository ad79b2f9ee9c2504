/*
 * Returns null as the key for any item it is given.
 */
package com.beltato.pilottoolkit.ui.modules

class FLASItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
