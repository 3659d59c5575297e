/*
 * Turns a per-item content-type function into a lookup by index, passing null results through.
 */
package com.example

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
