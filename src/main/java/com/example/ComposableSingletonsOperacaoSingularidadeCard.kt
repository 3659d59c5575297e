/*
 * Holds fixed pieces of card UI as composable lambdas stored in vals of one object, so each lambda
 * is created once and the same instance is reused instead of being rebuilt on every recomposition.
 * None of them takes parameters or reads state, so their output depends only on the literals here
 * and, for one text colour, on the current theme. Two have a RowScope receiver and can only be
 * invoked from inside a Row-scoped slot, while the rest can run in any composable context.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsOperacaoSingularidadeCard {
  /**
   * A status badge built from an 8 dp circle, made by clipping a background box to CircleShape,
   * next to a bold 10 sp label. Arrangement.spacedBy puts 4 dp between the dot and the text, and
   * CenterVertically centres the dot against the text height.
   */
  val activeStatusBadge: @Composable (() -> Unit) = { Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(Color(0xFF22C55E))
        )
        Text(
            text = "MIND-0 ATIVO",
            color = Color(0xFF4ADE80),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    } }

  /**
   * The RowScope receiver means the enclosing Row lays out the icon, the 4 dp spacer and the label
   * side by side. The null contentDescription keeps the icon out of accessibility announcements,
   * so the label alone describes the action.
   */
  val viewScriptsButtonContent: @Composable (RowScope.() -> Unit) = { Icon(
        imageVector = Icons.Default.Videocam,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = Color(0xFFE2E8F0)
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Ver Roteiros", color = Color(0xFFE2E8F0), fontSize = 12.sp) }

  val scriptsDialogTitle: @Composable (() -> Unit) = { Text(
        "Criativos & Anúncios Ativos (Media-2 & Ads-4)",
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold
    ) }

  /**
   * Column spacedBy(12.dp) adds 12 dp between every pair of children. The divider's own 4 dp
   * vertical padding adds to that gap, giving 12 + 4 = 16 dp of space on each side of the line.
   */
  val scriptsDialogText: @Composable (() -> Unit) = { Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("ROTEIROS ORGÂNICOS VIRALIZADOS (15-30s):", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFFCA8A04))

        CreativeItemSnippet(
            title = "1. Chuva que quebra o celular (22s)",
            hook = "Irmão da pista, se teu celular molhar hoje nesse temporal, quanto custa o conserto?",
            conversion = "Comenta 'CHUVA' que a IA te manda o link de teste na DM."
        )

        CreativeItemSnippet(
            title = "2. A Matemática do Posto de Gasolina (26s)",
            hook = "Você trabalhou 12 horas hoje pra deixar metade da féria na bomba?",
            conversion = "Comenta 'MOTO' pra liberar 7 dias sem pagar nada."
        )

        CreativeItemSnippet(
            title = "3. Radar Escondido na Madrugada (19s)",
            hook = "Já tomou aquela multa covarde de 50km/h atrás da árvore?",
            conversion = "Comenta 'RADAR' que te mando o acesso liberado no Zap."
        )

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Text("ANÚNCIOS PAGOS COM CORTE AUTOMÁTICO:", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color(0xFF2563EB))
        // The three bullet lines are joined with explicit newlines into one Text, so they wrap and
        // take styling as a single block. The colour is read from MaterialTheme at composition
        // time, so it follows whichever theme surrounds the caller.
        Text(
            "• Meta Ads Reels: Vídeo POV na chuva com áudio acelerado (CPA R$ 7,40 - Escala +20%)\n" +
            "• Meta Feed Grupos: Tabela comparativa Sem Radar vs Com Radar\n" +
            "• TikTok Spark Ads: Vídeo noturno com corte se CPA > R$ 18,00.",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    } }

  /**
   * This lambda supplies only the label for a Row-scoped slot, so any click handling belongs to
   * whatever composable invokes it.
   */
  val closeButtonLabel: @Composable (RowScope.() -> Unit) = { Text("Fechar") }
}
