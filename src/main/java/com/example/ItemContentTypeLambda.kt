/*
 * Turns a per-item content-type function into a lookup by index, passing null results through.
 */
package com.example

class ItemContentTypeLambda<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
