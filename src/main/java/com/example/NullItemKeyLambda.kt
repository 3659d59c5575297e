/*
 * A singleton function object that maps every item to null.
 */
package com.example

import kotlin.jvm.internal.Lambda

// Default content type for list items: always null
object NullItemKeyLambda : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
