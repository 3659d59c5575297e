/*
 * A singleton function object that maps every item to null.
 */
package com.example

// Default content type for list items: always null
object NullItemKeyLambda : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
