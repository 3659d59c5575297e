/*
 * Pairs a top and a bottom app by package and display name, with an id and a description.
 */
package com.example

data class SplitScreenAppPair(
    val id: String,
    val displayName: String,
    val topPackage: String,
    val topAppName: String,
    val bottomPackage: String,
    val bottomAppName: String,
    val description: String
)
