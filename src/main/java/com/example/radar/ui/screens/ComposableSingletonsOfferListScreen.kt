/*
 * Holds ready-made composable content for the offer list screen: a refresh icon tinted NeonGreen,
 * three button rows sharing one layout (a 16dp icon, a 4dp gap and a bold 11sp label) for RECUSAR,
 * MAPS and ACEITAR, and a wrapper that draws OfferListScreen with all default arguments on a
 * DarkBackground Surface. Each block is a val in an object, so every caller reuses the same lambda
 * instance rather than building a new one on each recomposition.
 */
package com.example.radar.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radar.ui.theme.DarkBackground
import com.example.radar.ui.theme.NeonEmerald as NeonGreen

/**
 * Properties initialize top to bottom, and the Surface wrapper reads defaultOfferListScreen as its
 * content when it is built. That property must stay declared above the wrapper, or the Surface
 * would receive a value that has not been set yet.
 */
internal object ComposableSingletonsOfferListScreen {

    // ── Ícone Refresh (atualizar ofertas) ──────────────────────────────────────
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = "Atualizar ofertas",
            tint = NeonGreen,
        )
    }

    // ── Conteúdo do botão RECUSAR ──────────────────────────────────────────────
    internal val declineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("RECUSAR", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    // ── Conteúdo do botão MAPS ─────────────────────────────────────────────────
    internal val mapsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Navigation, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("MAPS", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    // ── Conteúdo do botão ACEITAR ──────────────────────────────────────────────
    internal val acceptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("ACEITAR", fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    // ── OfferListScreen() com todos os parâmetros padrão ───────────────────────
    internal val defaultOfferListScreen: @Composable () -> Unit = {
        OfferListScreen()
    }

    // ── Surface com fundo escuro envolvendo a tela de ofertas ──────────────────
    internal val offerListScreenOnDarkSurface: @Composable () -> Unit = {
        Surface(color = DarkBackground, content = defaultOfferListScreen)
    }
}
