/*
 * Deletion outcomes, each with a user-facing message; RequiresRecentLogin means re-sign-in before
 * retrying.
 */
package com.example

sealed class AccountDeletionResult {
    data class Success(val message: String) : AccountDeletionResult()
    data class RequiresRecentLogin(val message: String) : AccountDeletionResult()
    data class Error(val message: String) : AccountDeletionResult()
}
