/*
 * Declares four fixed pattern constants with no attached data or behavior.
 */
package com.example

enum class HapticPattern {
    SUCCESS_DOUBLE_PULSE,
    CLICK,
    REJECT,
    WARNING
}
