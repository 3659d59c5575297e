/*
 * The plans screen, reached from the Finanças tab: the plan catalogue with prices, the rider's
 * current plan, trial, expiry and daily scans, and every way to get a plan: the 7-day trial, a
 * licence key, a licence re-check, the Asaas checkout in the browser, a recurring Pix charge for a
 * payer (with its status check), the weekly Pix subscription with split, and Google Play Billing.
 * Each action goes through the server or the store; the screen itself grants nothing.
 */
package com.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.network.SubscriptionViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The plans a Pix charge can be generated for. */
enum class FintechPlanOption(val tier: SubscriptionTier) {
    WEEKLY(SubscriptionTier.PRO_WEEKLY),
    MONTHLY(SubscriptionTier.PRO_MONTHLY),
    ANNUAL(SubscriptionTier.PRO_ANNUAL);

    val priceValue: Double get() = tier.priceValue
}

/** The Finanças tab's entry: the current plan, and the plans screen in its place when opened. */
@Composable
fun SubscriptionPlansCard() {
    var open by rememberSaveable { mutableStateOf(false) }
    val state by SubscriptionManager.subscriptionState.collectAsStateWithLifecycle()
    if (open) {
        SubscriptionScreen(onDismiss = { open = false })
    } else {
        CockpitCard("💳 Plano e licença") {
            Text("${state.tier.title} · ${state.expiryDateFormatted}", color = LocalCockpitPalette.current.textSecondary)
            Button(onClick = { open = true }) { Text("Ver planos") }
        }
    }
}

private fun Context.findActivity(): Activity? =
    generateSequence(this) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()

private fun <T> state(value: T): MutableState<T> = mutableStateOf(value)

@Composable
fun FintechPlansSelectionScreen(onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalCockpitPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val sub by SubscriptionManager.subscriptionState.collectAsStateWithLifecycle()

    LaunchedEffect(Unit) {
        SubscriptionManager.ensurePrefs(context)
        FirebaseAnalyticsManager.logScreenView("FintechPlansSelectionScreen", "SubscriptionScreen")
        PlayBillingManager.initialize(context)
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        CockpitCard("👑 Planos Radar Pro") {
            Text("Plano atual: ${sub.tier.title} · ${sub.expiryDateFormatted}", color = palette.textPrimary)
            Text(
                if (sub.isTrialActive) "Teste grátis ativo: ${sub.trialDaysRemaining} dia(s) restante(s)" else "Teste grátis: não ativo",
                color = palette.textSecondary
            )
            Text(
                if (sub.isActive) "Varreduras ilimitadas" else "Varreduras hoje: ${sub.dailyScansUsed} de ${sub.dailyScansLimit}",
                color = palette.textSecondary
            )
            var checkoutMessage by remember { mutableStateOf<String?>(null) }
            SubscriptionTier.entries.forEach { tier ->
                Text("${tier.title}: ${tier.priceFormatted} ${tier.billingCycle}", color = palette.textPrimary, fontWeight = FontWeight.Bold)
                if (tier.isPaid) {
                    OutlinedButton(onClick = {
                        val opened = AsaasCheckoutManager.openCheckout(context, tier.name, tier.title)
                        checkoutMessage = if (opened) "Checkout Asaas aberto no navegador: ${AsaasCheckoutManager.getCheckoutUrl(tier.name)}"
                        else "Não foi possível abrir o checkout de ${tier.title}."
                    }) { Text("Checkout Asaas · ${tier.title}") }
                }
            }
            checkoutMessage?.let { Text(it, color = palette.textSecondary, fontSize = 13.sp) }
            TextButton(onClick = onDismiss) { Text("Fechar planos") }
        }

        CockpitCard("🎁 Teste grátis de 7 dias") {
            val isStartingTrial = remember { state(false) }
            Button(enabled = !isStartingTrial.value, onClick = {
                isStartingTrial.value = true
                scope.launch(Dispatchers.Main) { startSevenDayTrialAndNotify(context, isStartingTrial, onDismiss) }
            }) { Text(if (isStartingTrial.value) "Consultando servidor..." else "Começar teste grátis") }
        }

        LicenseKeyCard(context, onDismiss)
        RecurrentPixCard(context, onDismiss)
        WeeklySubscriptionCard(context)
        PlayBillingCard(context)
    }
}

@Composable
private fun LicenseKeyCard(context: Context, onDismiss: () -> Unit) {
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    var key by rememberSaveable { mutableStateOf("") }
    val isActivatingKey = remember { state(false) }
    val activationKeyError = remember { state<String?>(null) }
    var checkMessage by remember { mutableStateOf<String?>(null) }
    CockpitCard("🔑 Chave de licença") {
        OutlinedTextField(key, { key = it }, label = { Text("Chave de licença") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        val cleanKey = key.filterNot { it.isWhitespace() }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(enabled = !isActivatingKey.value, onClick = {
                if (cleanKey.isBlank()) {
                    activationKeyError.value = "Digite a chave de licença recebida."
                } else {
                    scope.launch(Dispatchers.Main) { activateKeyAndNotify(context, cleanKey, isActivatingKey, activationKeyError, onDismiss) }
                }
            }) { Text(if (isActivatingKey.value) "Ativando..." else "Ativar chave") }
            OutlinedButton(onClick = {
                val token = SubscriptionManager.getAuthToken().orEmpty()
                if (token.isBlank() && cleanKey.isBlank()) {
                    checkMessage = "Nenhum token salvo: digite a chave para verificar."
                } else {
                    checkMessage = "Verificando licença..."
                    scope.launch(Dispatchers.Main) {
                        verifyOrActivateSubscription(token, context, cleanKey)
                        checkMessage = if (SubscriptionManager.subscriptionState.value.isActive) "Licença ativa confirmada."
                        else "O servidor não confirmou nenhuma licença ativa."
                    }
                }
            }) { Text("Verificar licença") }
        }
        activationKeyError.value?.let { Text(it, color = palette.danger) }
        checkMessage?.let { Text(it, color = palette.textSecondary) }
    }
}

@Composable
private fun RecurrentPixCard(context: Context, onDismiss: () -> Unit) {
    val palette = LocalCockpitPalette.current
    val scope = rememberCoroutineScope()
    val selectedPlan = remember { state(FintechPlanOption.WEEKLY) }
    var name by rememberSaveable { mutableStateOf("") }
    var cpf by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    val isGeneratingPix = remember { state(false) }
    val pixTransactionId = remember { state("") }
    val pixStatusToken = remember { state("") }
    val pixFormattedAmount = remember { state("") }
    val pixCopiaEColaCode = remember { state("") }
    val pixEncodedImage = remember { state("") }
    val pixInvoiceUrl = remember { state("") }
    val isCheckoutModalVisible = remember { state(false) }
    val payerFormError = remember { state<String?>(null) }
    val isCheckingManual = remember { state(false) }
    val isCheckingStatus = remember { state(false) }
    val paymentStatus = remember { state("PENDING") }
    val statusMessage = remember { state("") }

    CockpitCard("⚡ Pix recorrente") {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            FintechPlanOption.entries.forEach { option ->
                TextButton(onClick = { selectedPlan.value = option; isCheckoutModalVisible.value = false }) {
                    Text((if (option == selectedPlan.value) "✓ " else "") + option.tier.priceFormatted, fontSize = 12.sp)
                }
            }
        }
        Text("Plano: ${selectedPlan.value.tier.title}", color = palette.textPrimary)
        listOf(
            Triple("Nome do pagador", name) { v: String -> name = v },
            Triple("CPF", cpf) { v: String -> cpf = v },
            Triple("Telefone (WhatsApp)", phone) { v: String -> phone = v }
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(
                value, onChange, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = if (label == "Nome do pagador") KeyboardOptions.Default else KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        Button(enabled = !isGeneratingPix.value, onClick = {
            val cleanName = name.trim()
            val cleanCpf = cpf.filter { it.isDigit() }
            val cleanPhone = phone.filter { it.isDigit() }
            if (cleanName.isBlank() || cleanCpf.isBlank() || cleanPhone.isBlank()) {
                payerFormError.value = "Preencha nome, CPF e telefone do pagador."
            } else {
                scope.launch(Dispatchers.Main) {
                    generateRecurrentPixCheckout(
                        cleanPhone, cleanCpf, cleanName, context, isGeneratingPix, selectedPlan, pixTransactionId,
                        pixStatusToken, pixFormattedAmount, pixCopiaEColaCode, pixEncodedImage, pixInvoiceUrl,
                        isCheckoutModalVisible, payerFormError
                    )
                }
            }
        }) { Text(if (isGeneratingPix.value) "Gerando Pix..." else "Gerar Pix recorrente") }
        payerFormError.value?.let { Text(it, color = palette.danger) }

        if (isCheckoutModalVisible.value) {
            Text("Pix ${pixFormattedAmount.value} · cobrança ${pixTransactionId.value}", color = palette.pixTeal, fontWeight = FontWeight.Bold)
            Text("Pix copia e cola: ${pixCopiaEColaCode.value}", color = palette.textPrimary, fontSize = 12.sp)
            if (pixInvoiceUrl.value.isNotBlank()) Text("Fatura: ${pixInvoiceUrl.value}", color = palette.textSecondary, fontSize = 12.sp)
            Button(enabled = !isCheckingManual.value && !isCheckingStatus.value, onClick = {
                scope.launch(Dispatchers.Main) {
                    realtimePixStatusCheck(
                        pixTransactionId.value, pixStatusToken.value,
                        onPaymentApproved = { _, _ ->
                            // The plan of this charge is activated once the server confirms it.
                            val plan = proPlanOf(selectedPlan.value)
                            scope.launch(Dispatchers.Main) { checkPixStatusAndActivate(context, onDismiss, isCheckingStatus, pixTransactionId, plan) }
                        },
                        context, isCheckingManual, paymentStatus, statusMessage
                    )
                }
            }) { Text("Verificar pagamento") }
            if (statusMessage.value.isNotBlank()) Text("${paymentStatus.value}: ${statusMessage.value}", color = palette.amber)
        }
    }
}

private fun proPlanOf(option: FintechPlanOption): MutableState<ProPlanTier> =
    mutableStateOf(ProPlanTier.entries.first { it.tier == option.tier })

@Composable
private fun WeeklySubscriptionCard(context: Context) {
    val palette = LocalCockpitPalette.current
    val viewModel = viewModel { SubscriptionViewModel(context.applicationContext as Application) }
    val license by viewModel.licenseState.collectAsStateWithLifecycle()
    var message by remember { mutableStateOf<String?>(null) }
    CockpitCard("📅 Assinatura semanal Pix (split)") {
        Text("Cliente ${license.customerId} · licença ${license.subscriptionStatus}", color = palette.textSecondary)
        license.fallbackErrorMessage?.let { Text(it, color = palette.textMuted, fontSize = 12.sp) }
        Button(onClick = {
            message = "Criando assinatura..."
            viewModel.subscribeWeekly { _, msg -> message = msg }
        }) { Text("Criar assinatura semanal") }
        message?.let { Text(it, color = palette.textPrimary) }
    }
}

@Composable
private fun PlayBillingCard(context: Context) {
    val palette = LocalCockpitPalette.current
    val connection by PlayBillingManager.connectionState.collectAsStateWithLifecycle()
    val products by PlayBillingManager.availableSubscriptions.collectAsStateWithLifecycle()
    var message by remember { mutableStateOf<String?>(null) }
    CockpitCard("▶️ Google Play") {
        Text(
            when (connection) {
                PlayBillingConnectionState.CONNECTED -> "Google Play conectado"
                PlayBillingConnectionState.CONNECTING -> "Conectando ao Google Play..."
                PlayBillingConnectionState.UNAVAILABLE -> "Google Play Billing indisponível neste aparelho"
                PlayBillingConnectionState.ERROR -> "Erro ao conectar ao Google Play"
                PlayBillingConnectionState.DISCONNECTED -> "Google Play desconectado"
            },
            color = palette.textSecondary
        )
        products.forEach { product ->
            Text("${product.title}: ${product.formattedPrice} (${product.periodLabel})", color = palette.textPrimary)
            OutlinedButton(onClick = {
                val activity = context.findActivity()
                if (activity == null) message = "Abra o app para assinar pelo Google Play."
                else PlayBillingManager.launchSubscriptionPurchase(activity, product.productId) { _, msg -> message = msg }
            }) { Text("Assinar · ${product.periodLabel}") }
        }
        OutlinedButton(onClick = { PlayBillingManager.restorePurchases { _, msg -> message = msg } }) { Text("Restaurar compras") }
        message?.let { Text(it, color = palette.textPrimary) }
    }
}
