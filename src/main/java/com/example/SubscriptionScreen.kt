/*
 * Exposes the plan-selection screen as the subscription screen, passing dismissal and modifier
 * through unchanged.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun SubscriptionScreen(
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    FintechPlansSelectionScreen(onDismiss = onDismiss, modifier = modifier)
}
