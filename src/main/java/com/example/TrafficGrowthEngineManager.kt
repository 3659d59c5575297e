/*
 * Keeps a checkout base address persisted in its own SharedPreferences file, and builds fixed
 * catalogs of paid and organic marketing entries. initialize loads the stored base into memory,
 * and updateCheckoutUrl replaces it both in memory and on disk. getPaidTrafficCampaigns reads the
 * in-memory value on each call, so initialize should run first or the campaigns carry the built-in
 * default. getOrganicTrafficStrategies never touches the base. Both catalogs are rebuilt as new
 * lists on every call, with no shared state beyond checkoutBaseUrl.
 */
package com.example

import android.content.Context

object TrafficGrowthEngineManager {

    /**
     * A separate file from the theme preferences, so clearing one leaves the other's stored values
     * in place.
     */
    private const val PREFS_NAME = "jarvis_traffic_growth_prefs"
    private const val KEY_CHECKOUT_BASE_URL = "key_checkout_base_url"

    // URL padrão de checkout (pode ser alterada via updateCheckoutUrl)
    var checkoutBaseUrl: String = "https://checkout.example/c/premium"
        /**
         * Only initialize and updateCheckoutUrl can change the base, so every swap goes through
         * one of them.
         */
        private set

    fun initialize(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The current in-memory value serves as the default, so a missing key keeps whatever base
        // is already held, and the elvis keeps it again if getString returns null; repeated calls
        // simply reread the same key.
        checkoutBaseUrl = prefs.getString(KEY_CHECKOUT_BASE_URL, checkoutBaseUrl) ?: checkoutBaseUrl
    }

    fun updateCheckoutUrl(context: Context, newUrl: String) {
        // Memory is updated before persistence, and apply() writes in the background, so
        // getPaidTrafficCampaigns sees the new base immediately, even before the disk write
        // finishes; newUrl is stored exactly as given.
        checkoutBaseUrl = newUrl
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_CHECKOUT_BASE_URL, newUrl).apply()
    }

    /**
     * CATÁLOGO DE CAMPANHAS DE TRÁFEGO PAGO
     */
    fun getPaidTrafficCampaigns(): List<PaidTrafficCampaign> {
        // Each entry's checkoutUrl appends '?' plus utm_source, utm_medium and utm_campaign to
        // checkoutBaseUrl as it stands at this call, so with a base B the first entry becomes B
        // followed by its query ending in utm_campaign=gasolina_30. Lists already returned keep
        // their old URLs after updateCheckoutUrl, and callers must fetch again to see a new base.
        return listOf(
            PaidTrafficCampaign(
                id = "meta_gasolina_30",
                channelName = "Meta Ads (Instagram / Facebook)",
                campaignTitle = "Campanha: R$ 30 a Menos na Bomba Todo Dia",
                targetPainPoint = "Economize até R$ 900/mês só recusando corrida lixo no iFood",
                hook = "Você passa 10h em cima da moto e quando vai abastecer o lucro sumiu? O Jarvis é o copiloto neural que calcula o R$/KM na hora e rejeita corrida de R$ 6 que dá prejuízo. Teste grátis!",
                videoConcept = "Vídeo gravado no guidão da moto em frente ao posto de gasolina com a bomba marcando R$ 80,00. Corta para a tela do Jarvis mostrando 'R$ 45 economizados hoje'.",
                callToAction = "Baixar Grátis no WhatsApp",
                targetAudience = "Homens 18-45 anos, Interesses: iFood para Entregadores, Uber Moto, 99Food, Motociclismo, Honda CG 160",
                dailyBudgetSuggestion = "R$ 15,00 a R$ 30,00 / dia",
                estimatedCtr = 4.2,
                checkoutUrl = "$checkoutBaseUrl?utm_source=meta_ads&utm_medium=video_posto&utm_campaign=gasolina_30"
            ),
            PaidTrafficCampaign(
                id = "tiktok_rejeicao_automatica",
                channelName = "TikTok Ads (Spark Ads / In-Feed)",
                campaignTitle = "Campanha: O Filtro Anti-Prejuízo dos Motoboys",
                targetPainPoint = "Nunca mais aceite corrida abaixo de R$ 4,50/KM",
                hook = "O aplicativo toca a corrida, o Jarvis lê a tela em 0.2s e fala no seu fone Bluetooth: 'Corrida descartada, R$ 2,10/km'. Menos corrida rodada, mais dinheiro no bolso no fim da noite.",
                videoConcept = "Câmera POV no capacete. Toca a corrida de R$ 7,50 para 9km. O Jarvis recusa automaticamente com som de 'beep'. Logo em seguida cai uma de R$ 22,00 para 4km e aceita com luz verde.",
                callToAction = "Instalar Agora",
                targetAudience = "Usuários Android, Localização: Capitais (SP, RJ, BH, Curitiba, Salvador), Interesse em Delivery e Aplicativos de Renda Extra",
                dailyBudgetSuggestion = "R$ 20,00 / dia",
                estimatedCtr = 3.8,
                checkoutUrl = "$checkoutBaseUrl?utm_source=tiktok_ads&utm_medium=video_pov&utm_campaign=rejeicao_automatica"
            ),
            PaidTrafficCampaign(
                id = "meta_rota_dupla_multiplataforma",
                channelName = "Meta Ads (Carrossel & Reels)",
                campaignTitle = "Campanha: Duas Corridas no Mesmo Trajeto (iFood + 99)",
                targetPainPoint = "Dobre seu faturamento usando o Modo Rota Dupla",
                hook = "Enquanto um motoboy comum faz 1 corrida por vez, o Jarvis cruza chamados do iFood e da 99Moto na mesma direção e te avisa no HUD. R$ 38 em uma única rota sem gastar o dobro de pneu.",
                videoConcept = "Carrossel de 3 telas: 1) Notificação de corrida iFood (R$ 18); 2) Notificação 99 (R$ 20); 3) Painel do Jarvis consolidando R$ 38 em 6km.",
                callToAction = "Liberar Acesso Pro",
                targetAudience = "Entregadores multiapp que rodam com mais de uma bag na moto.",
                dailyBudgetSuggestion = "R$ 25,00 / dia",
                estimatedCtr = 5.1,
                checkoutUrl = "$checkoutBaseUrl?utm_source=meta_ads&utm_medium=carrossel&utm_campaign=rota_dupla"
            )
        )
    }

    /**
     * ESTRATÉGIAS DE TRÁFEGO ORGÂNICO
     */
    fun getOrganicTrafficStrategies(): List<OrganicTrafficStrategy> {
        // Every field here is fixed text, and unlike the paid list none depends on
        // checkoutBaseUrl, so initialize and updateCheckoutUrl leave these entries unchanged. Each
        // cta may hold several steps joined by embedded \n breaks, and hashtags is a ready list
        // whose items all begin with '#'.
        return listOf(
            OrganicTrafficStrategy(
                id = "org_video_guidao_real",
                platform = "TikTok & Instagram Reels",
                strategyName = "Vídeo Orgânico: 'Mostrando quanto o iFood esconde'",
                contentType = "Vídeo Vertical (POV Guidão com moto acelerando)",
                script = "Se você é motoboy e não sabe quanto tá ganhando por KM, você tá pagando pra trabalhar e não sabe!",
                cta = "1. Comece gravando o guidão e a rua em movimento.\n2. Mostre o HUD flutuante do Jarvis aberto sobre o iFood.\n3. Quando tocar a corrida, mostre o cálculo instantâneo: 'Olha aí, R$ 1,90 o km... RECUSA!'.\n4. Mostre a próxima que paga R$ 6,20/km e fale: 'Essa sim paga a parcela da moto!'.\n5. Finalize mandando a galera comentar 'KM' pra receber o link no direct.",
                directAffiliateHook = "Comente 'KM' que te mando o link do APK no privado!",
                bestTimeToPost = "11:30 às 13:30 (Pico do almoço) ou 18:00 às 20:00 (Pico da janta)",
                hashtags = listOf("#motoboy", "#ifood", "#ubereats", "#entregador", "#motovlog", "#rendaextra")
            ),
            OrganicTrafficStrategy(
                id = "org_print_faturamento_grupos",
                platform = "Grupos de WhatsApp & Telegram",
                strategyName = "Tática de Infiltração: Print de R$ 340 com Menos KM",
                contentType = "Foto / Print Real de Fechamento do Jarvis",
                script = "Rapaziada, fiz R$ 340 hoje rodando só 54 km! A gasolina rendeu demais...",
                cta = "Mande no grupo de entregadores um print da tela de resumo do Jarvis mostrando: R$ 340,00 de lucro, 54 km rodados (R$ 6,29/km) e 8 corridas lixo recusadas.\nQuando alguém perguntar que app é esse, responda com naturalidade: 'É o Jarvis, um copiloto que filtra as corridas ruins sozinho'. E solte seu link de indicação do Asaas.",
                directAffiliateHook = "Link no grupo: https://wa.me/?text=Baixa%20ai%20o%20Jarvis",
                bestTimeToPost = "22:30 às 00:00 (Quando os motoboys param no posto pós-expediente)",
                hashtags = listOf("#grupos", "#motoboys", "#fechamentododia")
            ),
            OrganicTrafficStrategy(
                id = "org_audio_polemico_grupos",
                platform = "Áudio Tático no WhatsApp",
                strategyName = "Áudio Autêntico: 'Descobri o segredo das taxas'",
                contentType = "Áudio curto de 25 segundos",
                script = "Mano do céu, eu descobri por que tanta gente volta pra casa no vermelho...",
                cta = "Grave com barulho ambiente de rua: 'Rapaziada do grupo, quem aqui roda no escuro tá perdendo dinheiro feio. Instalei um aplicativo chamado Jarvis que calcula a taxa por KM na hora e recusa corrida abaixo da margem. Minha gasolina tá durando 2 dias a mais. Baixa aí quem quiser testar'.",
                directAffiliateHook = "Mandar no grupo de WhatsApp com o link do APK logo abaixo.",
                bestTimeToPost = "07:30 da manhã (Início da escala de entrega)",
                hashtags = listOf("#audio", "#whatsapp", "#motoboysp")
            )
        )
    }
}
