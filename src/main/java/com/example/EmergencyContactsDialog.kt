/*
 * The cockpit's SOS section: EmergencySosCard and the contact management that its folder button
 * opens, a dialog listing EmergencySosManager's emergency contacts. Each contact can switch its
 * WhatsApp and SMS channels, be sent the alert by SMS or WhatsApp, or be removed; the form below
 * the list adds a contact and refuses one with an empty name or phone. Every change goes through
 * the manager, which saves it.
 */
package com.example

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The SOS card of the Radar tab, with its contact management shown on demand. */
@Composable
fun EmergencySosSection() {
    // Saveable, so an open dialog stays open across configuration changes such as rotation.
    var showContacts by rememberSaveable { mutableStateOf(false) }
    // The card only asks for the dialog; what opens is decided here.
    EmergencySosCard(onOpenManageContacts = { showContacts = true })
    if (showContacts) {
        // Both the close button and a tap outside call onDismiss, which hides the dialog and
        // removes it from composition.
        EmergencyContactsDialog(onDismiss = { showContacts = false })
    }
}

/**
 * The label takes the remaining width through its weight, which pushes the switch to the end of
 * the row.
 */
@Composable
private fun ChannelSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = LocalCockpitPalette.current.textSecondary, fontSize = 13.sp)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun EmergencyContactsDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    // The list follows the manager's flow; changes made here reach the screen only after the
    // manager emits its updated list.
    val contacts by EmergencySosManager.emergencyContacts.collectAsState()

    // The form fields are plain remembered state, so a half-typed contact is lost on rotation or
    // when the dialog closes.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // Defaults to "Confiança", and is not cleared after an add, so the next contact starts with
    // the last relationship typed.
    var relationship by remember { mutableStateOf("Confiança") }
    var whatsApp by remember { mutableStateOf(true) }
    var sms by remember { mutableStateOf(true) }
    var inputError by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Contatos de Emergência") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (contacts.isEmpty()) {
                    Text("Nenhum contato cadastrado.", color = palette.textMuted)
                }
                // Rows are not keyed, so Compose matches them by position when a contact is added
                // or removed.
                contacts.forEach { contact ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, palette.border, RoundedCornerShape(8.dp))
                            .padding(8.dp)
                    ) {
                        Text("${contact.name} (${contact.relationship})", fontWeight = FontWeight.Bold, color = palette.textPrimary)
                        Text(contact.phone, color = palette.textSecondary, fontSize = 13.sp)
                        // The toggle hands a copy with one flag changed to updateContact; the
                        // switch reads the contact itself, so it moves only once the manager emits
                        // the updated contact.
                        ChannelSwitch("WhatsApp", contact.isWhatsAppEnabled) {
                            EmergencySosManager.updateContact(context, contact.copy(isWhatsAppEnabled = it))
                        }
                        ChannelSwitch("SMS automático", contact.isSmsEnabled) {
                            EmergencySosManager.updateContact(context, contact.copy(isSmsEnabled = it))
                        }
                        Row {
                            // The three actions are built with the context and the contact and
                            // passed directly as click handlers, so each row acts on its own
                            // contact.
                            TextButton(onClick = SendSosSmsAction(context, contact)) { Text("Enviar SMS") }
                            TextButton(onClick = SendSosWhatsAppAction(context, contact)) { Text("Enviar WhatsApp") }
                            TextButton(onClick = RemoveEmergencyContactAction(context, contact)) {
                                Text("Remover", color = palette.danger)
                            }
                        }
                    }
                }

                Text("Novo contato", fontWeight = FontWeight.Bold, color = palette.textPrimary)
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Nome") }, singleLine = true)
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = { Text("Telefone") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                OutlinedTextField(value = relationship, onValueChange = { relationship = it }, label = { Text("Relação") }, singleLine = true)
                ChannelSwitch("WhatsApp", whatsApp) { whatsApp = it }
                ChannelSwitch("SMS automático", sms) { sms = it }
                // isBlank also rejects whitespace-only input; valid fields are trimmed before the
                // contact is built.
                Button(onClick = {
                    if (name.isBlank() || phone.isBlank()) {
                        inputError = "Informe o nome e o telefone do contato."
                    } else {
                        EmergencySosManager.addContact(
                            context,
                            EmergencyContact(
                                name = name.trim(),
                                phone = phone.trim(),
                                relationship = relationship.trim(),
                                isWhatsAppEnabled = whatsApp,
                                isSmsEnabled = sms
                            )
                        )
                        // Only name and phone are cleared; the relationship and both channel
                        // switches keep their values for the next contact.
                        name = ""
                        phone = ""
                        inputError = null
                    }
                }) {
                    Text("Adicionar contato")
                }
                // The error stays on screen until a later add succeeds and clears it.
                inputError?.let { Text(it, color = palette.danger) }
            }
        }
    )
}
