/*
 * Where an app window sits on the phone's screen as the split-screen radar labels it: the upper
 * half, the lower half, or the whole screen when only one app is open.
 */
package com.example

enum class WindowVerticalPosition {
    TOP,
    BOTTOM,
    FULL_SCREEN
}
