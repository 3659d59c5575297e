/*
 * Models a request as loading, succeeded with data, or failed with a message; covariant T lets
 * Loading and Error serve any type.
 */
package com.example

sealed interface CloudUiState<out T> {
    data object Loading : CloudUiState<Nothing>
    data class Success<T>(val data: T) : CloudUiState<T>
    data class Error(val message: String) : CloudUiState<Nothing>
}
