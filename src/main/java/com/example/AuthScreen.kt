/*
 * Sign-in screen: e-mail and password, "Entrar" for an existing account and "Criar conta" for a
 * new one. An empty field or a refused sign-in shows its message under the buttons; on success
 * the auth state changes and MainActivity swaps to the cockpit.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.tasks.Task
import com.google.firebase.Firebase
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.auth

@Composable
fun AuthScreen(onAuthSuccess: () -> Unit) {
    val palette = LocalCockpitPalette.current
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var isBusy by remember { mutableStateOf(false) }

    fun submit(action: (String, String) -> Task<AuthResult>) {
        if (email.isBlank() || password.isBlank()) {
            message = "Preencha e-mail e senha."
            return
        }
        isBusy = true
        message = null
        action(email.trim(), password).addOnCompleteListener { task ->
            isBusy = false
            if (task.isSuccessful) onAuthSuccess()
            else message = task.exception?.message ?: "Não foi possível entrar."
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Radar", color = palette.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text("Entre para abrir o seu cockpit de entregas.", color = palette.textSecondary)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Senha") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(enabled = !isBusy, onClick = { submit(Firebase.auth::signInWithEmailAndPassword) }) {
                Text("Entrar")
            }
            OutlinedButton(enabled = !isBusy, onClick = { submit(Firebase.auth::createUserWithEmailAndPassword) }) {
                Text("Criar conta")
            }
        }
        message?.let { Text(it, color = palette.danger) }
    }
}
