/*
 * The admin and account side of the cockpit. AdminUnlockTitle is the header's title: five quick
 * taps (AdminSecurityManager) open the PIN prompt, which the server checks, and while unlocked the
 * title carries an admin badge. AdminAccountSettingsCards sit in the settings section: the admin
 * state with the PIN change (changePinFromCockpit) and the lock, and the account deletion
 * (AccountDeletionManager) behind a confirmation, showing its result's message.
 */
package com.example

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

@Composable
fun AdminUnlockTitle(title: String) {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val isUnlocked by AdminSecurityManager.isAdminUnlocked.collectAsState()
    var showPrompt by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            title,
            color = palette.textPrimary,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            modifier = Modifier.clickable {
                if (AdminSecurityManager.registerDeveloperTap()) {
                    if (!isUnlocked) showPrompt = true
                } else if (!isUnlocked && AdminSecurityManager.getRemainingTaps() <= 3) {
                    Toast.makeText(context, "Faltam ${AdminSecurityManager.getRemainingTaps()} toques para o modo administrador", Toast.LENGTH_SHORT).show()
                }
            }
        )
        if (isUnlocked) Text("🔓 Admin", color = palette.emerald, fontWeight = FontWeight.Bold, fontSize = 12.sp)
    }
    if (showPrompt) AdminPinDialog { showPrompt = false }
}

@Composable
private fun AdminPinDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val scope = LocalLifecycleOwner.current.lifecycleScope
    var pin by remember { mutableStateOf("") }
    var checking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("🔐 Acesso administrativo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PinField("PIN de administrador", pin) { pin = it }
                error?.let { Text(it, color = palette.danger) }
            }
        },
        confirmButton = {
            Button(enabled = !checking, onClick = {
                checking = true
                scope.launch {
                    val unlocked = AdminSecurityManager.authenticateWithServer(context, pin)
                    checking = false
                    if (unlocked) {
                        Toast.makeText(context, "Modo administrador liberado", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    } else {
                        error = if (pin.isBlank()) "Digite o PIN." else "PIN recusado pelo servidor ou servidor offline."
                    }
                }
            }) { Text(if (checking) "Verificando..." else "Desbloquear") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

@Composable
private fun PinField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
fun AdminAccountSettingsCards() {
    AdminStateCard()
    AccountDeletionCard()
}

@Composable
private fun AdminStateCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    val isUnlocked by AdminSecurityManager.isAdminUnlocked.collectAsState()
    val currentPinInput = remember { mutableStateOf("") }
    val newPinInput = remember { mutableStateOf("") }
    val isUpdatingPin = remember { mutableStateOf(false) }
    val pinMessage = remember { mutableStateOf("") }

    CockpitCard("🔐 Modo administrador") {
        if (!isUnlocked) {
            Text("Bloqueado. Toque 5 vezes em \"Radar Cockpit\" no topo e informe o PIN do servidor.", color = palette.textMuted)
        } else {
            Text("Liberado: a sessão do servidor autentica os painéis de marketing.", color = palette.emerald)
            PinField("PIN atual", currentPinInput.value) { currentPinInput.value = it }
            PinField("Novo PIN (mín. 6 caracteres)", newPinInput.value) { newPinInput.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !isUpdatingPin.value, onClick = {
                    val problem = pinProblem(currentPinInput, newPinInput)
                    if (problem != null) {
                        pinMessage.value = problem
                    } else {
                        isUpdatingPin.value = true
                        scope.launch { changePinFromCockpit(context, currentPinInput, newPinInput, isUpdatingPin, pinMessage) }
                    }
                }) { Text(if (isUpdatingPin.value) "Enviando..." else "Alterar PIN") }
                OutlinedButton(onClick = {
                    AdminSecurityManager.lockAdmin()
                    pinMessage.value = ""
                }) { Text("Bloquear") }
            }
            if (pinMessage.value.isNotEmpty()) Text(pinMessage.value, color = palette.textSecondary)
        }
    }
}

/** The form's own check before the server is asked: both fields, and a new PIN of 6+ characters. */
private fun pinProblem(currentPin: MutableState<String>, newPin: MutableState<String>): String? = when {
    currentPin.value.isBlank() || newPin.value.isBlank() -> "Preencha o PIN atual e o novo PIN."
    newPin.value.trim().length < 6 -> "O novo PIN precisa ter pelo menos 6 caracteres."
    else -> null
}

@Composable
private fun AccountDeletionCard() {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    // The activity's scope: a finished deletion signs out, which takes this card off the screen.
    val activityScope = LocalLifecycleOwner.current.lifecycleScope
    var confirming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<AccountDeletionResult?>(null) }

    CockpitCard("🗑️ Excluir conta") {
        Text(
            "Apaga sua conta e tudo o que ela guarda: metas e entregas na nuvem, o registro no servidor, " +
                "o cache do radar, as preferências (contatos de emergência incluídos) e os logs de falha.",
            color = palette.textSecondary,
            fontSize = 13.sp
        )
        Button(
            enabled = !deleting,
            onClick = { confirming = true },
            colors = ButtonDefaults.buttonColors(containerColor = palette.danger)
        ) { Text(if (deleting) "Excluindo..." else "Excluir minha conta") }
        when (val shown = result) {
            is AccountDeletionResult.Success -> Text(shown.message, color = palette.emerald)
            is AccountDeletionResult.RequiresRecentLogin -> Text(shown.message, color = palette.amber)
            is AccountDeletionResult.Error -> Text(shown.message, color = palette.danger)
            null -> Unit
        }
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text("Excluir conta permanentemente?") },
            text = { Text("Sua conta e todos os dados dela serão apagados, na nuvem e neste aparelho. Não há como desfazer.") },
            confirmButton = {
                Button(
                    onClick = {
                        confirming = false
                        deleting = true
                        activityScope.launch {
                            val outcome = AccountDeletionManager.deleteAccountAndData(context)
                            deleting = false
                            result = outcome
                            if (outcome is AccountDeletionResult.Success) {
                                Toast.makeText(context, outcome.message, Toast.LENGTH_LONG).show()
                            }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = palette.danger)
                ) { Text("Excluir definitivamente") }
            },
            dismissButton = { TextButton(onClick = { confirming = false }) { Text("Cancelar") } }
        )
    }
}
