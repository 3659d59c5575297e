/*
 * Runs one AI negotiation simulation and writes the reply into shared Compose states. It always
 * leaves some text in simResponse: the server's reply, or a local fallback message. It always
 * clears isSimulating at the end.
 */
package com.example

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runAiSimulation(simPrompt: MutableState<String>, simResponse: MutableState<String>, simActionType: MutableState<String>, isSimulating: MutableState<Boolean>) {
    try {
        try {
            val res = withContext(Dispatchers.IO) {
                simulateAiNegotiationCall(simPrompt)
            }
            // An HTTP failure or a body with no simulation gets a generic message, and
            // simActionType keeps its previous value.
            if (!(res.isSuccessful && res.body()?.simulation != null)) {
                simResponse.value =
                    "A IA responderia de forma persuasiva tirando dúvidas e enviando a chave Pix Asaas."
            } else {
                // The non-null assertions hold because the condition above already confirmed that
                // both the body and the simulation are present.
                val sim = res.body()!!.simulation!!
                simResponse.value = sim.aiResponse
                simActionType.value = sim.actionType
            }
        } catch (e: Exception) {
            // Falha de rede: mostra uma resposta simulada localmente
            simResponse.value =
                "Simulação local: Fala parceiro! O app avisa blitz com som no fone e celular no bolso. Custa menos de R$ 0,70/dia. Manda o 'quero' que libero seu Pix na hora!"
        }
    } finally {
        // This runs on every exit path, so the busy flag cannot stay set after the call ends.
        isSimulating.value = false
    }
}
