/*
 * Names the kind of Firestore operation that failed, as handleFirestoreError writes it in its
 * report.
 */
package com.example

enum class OperationType(val value: String) {
    CREATE("create"),
    GET("get"),
    LIST("list"),
    WRITE("write")
}
