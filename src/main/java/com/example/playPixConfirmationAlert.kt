/*
 * Plays the cash-register sound, posts a sale notification and shows a toast, all for a fixed
 * example Pix payment of 19.90, then clears the caller's shared playing flag.
 */
package com.example

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun playPixConfirmationAlert(
    context: Context,
    isPlayingSound: MutableState<Boolean>
) {
    // Toca o som de caixa registradora
    SaleAlertSoundManager.playCashRegisterSound(context)
    
    // Mostra uma notificação de venda no sistema Android
    SaleAlertSoundManager.showSaleNotification(context, "Cliente Exemplo", 19.90)
    
    // Exibe um aviso curto na tela
    Toast.makeText(context, "💰 Cha-Ching! Pix de R$ 19,90 confirmado!", Toast.LENGTH_SHORT).show()
    
    // This line runs only after the three alerts return; if any of them throws, the flag keeps its
    // previous value.
    isPlayingSound.value = false
}
