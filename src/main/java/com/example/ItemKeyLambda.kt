/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.example

import kotlin.jvm.internal.Lambda

class ItemKeyLambda<T>(private val key: (T) -> Any, private val items: List<T>) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
