/*
 * Renders a control card for organic Meta posting. It shows Facebook Page, Instagram Business and
 * webhook status, plus published, queued and interaction counts. The user can pick a channel,
 * enter a media URL, generate a post, discover an Instagram account, publish or copy the latest
 * post, and test a comment keyword. All state lives in remembered MutableState holders inside
 * MetaOrganicControlCard. The suspend helpers launched on the composition's coroutine scope
 * receive those holders directly rather than returning values, so anything they store recomposes
 * the card. OrganicStatusPill draws one status badge, and copyText fills the clipboard and shows a
 * toast.
 */
package com.example

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.MetaOrganicPostModel
import com.example.network.MetaOrganicStatusResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stateful entry point: every value the card shows or edits is held here, so the card keeps its
 * own state and the caller only supplies layout through modifier. Status and the latest post are
 * fetched once when the card enters composition and again on each refresh or after the actions
 * that are handed loadData.
 */
@Composable
fun MetaOrganicControlCard(modifier: Modifier = Modifier) {
    // Captured during composition because the click callbacks below run outside composition and
    // cannot read LocalContext there; the clipboard, the toast and the helpers use it.
    val context = LocalContext.current
    // Scope tied to this composition, so coroutines started from clicks are cancelled when the
    // card leaves the screen.
    val scope = rememberCoroutineScope()
    
    // Null until the first load stores a response; every read below falls back to a default while
    // it is null.
    val statusState = remember { mutableStateOf<MetaOrganicStatusResponse?>(null) }
    // The most recently generated post; the preview box and its publish and copy buttons appear
    // only while this is non-null.
    val postState = remember { mutableStateOf<MetaOrganicPostModel?>(null) }
    
    // One of "BOTH", "INSTAGRAM" or "FACEBOOK", matching the keys of the channel selector below;
    // it starts on BOTH.
    val selectedChannel = remember { mutableStateOf("BOTH") }
    val mediaUrlInput = remember { mutableStateOf("") }
    // Prefilled keyword for the comment-to-DM test, so the test can be run without typing.
    val testKeywordInput = remember { mutableStateOf("MOTO") }
    // Text shown under the test row; the preview box is hidden while it is blank.
    val simulationPreview = remember { mutableStateOf("") }
    // Shared busy flag that swaps the refresh icon for a spinner. Within this composable it is
    // only ever set to true; it is passed to the helpers, and clearing it is left to them.
    val isRefreshing = remember { mutableStateOf(false) }

    // Reloads the account status and the latest generated post
    val loadData = remember(scope) {
        {
            // Set before launching so the spinner shows on the same frame as the click, not after
            // the coroutine starts.
            isRefreshing.value = true
            scope.launch(Dispatchers.Main) {
                // Receives the state holders themselves rather than returning data, so results
                // land in the same state objects the UI reads.
                refreshMetaOrganicData(statusState, postState, isRefreshing)
            }
            // Makes the lambda's type () -> Unit instead of () -> Job, which lets it be passed
            // directly as onClick and as the reload callback to the helpers.
            Unit
        }
    }

    // Keyed on Unit, so the initial load runs once per entry into composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) {
        loadData()
    }

    // Comparing with true turns a missing response or a null field into false, so all three pills
    // read OFF until data arrives.
    val statusFb = statusState.value?.facebookConnected == true
    val statusIg = statusState.value?.instagramConnected == true
    val statusWebhook = statusState.value?.webhookConfigured == true

    Card(
        modifier = modifier.fillMaxWidth().testTag("card_meta_organic_automation"),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF0E1614)),
        shape = RoundedCornerShape(18.dp),
        border = BorderStroke(1.2.dp, Brush.horizontalGradient(listOf(Color(0xFF00FF88), Color(0xFF00F2FE))))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            // CABEÇALHO
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF00FF88).copy(alpha = 0.16f))
                            .border(1.dp, Color(0xFF00FF88).copy(alpha = 0.5f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Public, contentDescription = "Meta Orgânico", modifier = Modifier.size(20.dp), tint = Color(0xFF00FF88))
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        Text(
                            "AUTOMAÇÃO META ORGÂNICO",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.4.sp
                        )
                        // Falls back to "VPS" when there is no status or no aiProvider; a provider
                        // value of "openai" would display as "OPENAI".
                        val provText = statusState.value?.aiProvider?.uppercase() ?: "VPS"
                        Text(
                            "FB Page + IG Business + Comment-to-DM ($provText)",
                            color = Color(0xFF94A3B8),
                            fontSize = 10.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Runs the same loadData used on first load, so a manual refresh follows the
                // identical path and also raises the spinner.
                IconButton(
                    onClick = loadData,
                    modifier = Modifier.testTag("btn_refresh_meta_organic")
                ) {
                    // The spinner replaces the icon inside the button, which keeps the button's
                    // size stable while loading.
                    if (isRefreshing.value) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color(0xFF00FF88), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.Refresh, contentDescription = "Atualizar Meta Orgânico", tint = Color(0xFF00F2FE))
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // STATUS DAS CONTAS
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three pills share the row width equally through weight(1f); each shows OK or
                // OFF from the flags computed above.
                OrganicStatusPill(
                    label = "FB Page",
                    isActive = statusFb,
                    modifier = Modifier.weight(1f)
                )
                OrganicStatusPill(
                    label = "IG Business",
                    isActive = statusIg,
                    modifier = Modifier.weight(1f)
                )
                OrganicStatusPill(
                    label = "Webhook DM",
                    isActive = statusWebhook,
                    modifier = Modifier.weight(1f)
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            // Counts default to 0 when no status is loaded, so the line always renders, e.g.
            // "Publicados: 0 • Na Fila: 0 • DMs/Comentários: 0".
            val pubCount = statusState.value?.publishedPosts ?: 0
            val qCount = statusState.value?.queuedPosts ?: 0
            val interactions = statusState.value?.totalInteractions ?: 0
            Text(
                "Publicados: $pubCount • Na Fila: $qCount • DMs/Comentários: $interactions",
                color = Color(0xFFCBD5E1),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(12.dp))

            // SELETOR DE CANAIS
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Pairs of stored value and visible label; the first part is what selectedChannel
                // holds and what goes to the generator.
                val channels = listOf("BOTH" to "FB + IG", "INSTAGRAM" to "Só IG", "FACEBOOK" to "Só FB")
                channels.forEach { (channelVal, channelLabel) ->
                    val isActive = selectedChannel.value == channelVal
                    // Each option is a clickable Box with a 48dp minimum height; clicking only
                    // updates local state, and nothing is sent until a post is generated. The test
                    // tag lowercases the value, e.g. "btn_channel_instagram".
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isActive) Color(0xFF00FF88).copy(alpha = 0.18f) else Color(0xFF151E1C))
                            .border(1.dp, if (isActive) Color(0xFF00FF88) else Color(0xFF263330), RoundedCornerShape(8.dp))
                            .clickable { selectedChannel.value = channelVal }
                            .testTag("btn_channel_${channelVal.lowercase()}"),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            channelLabel,
                            color = if (isActive) Color(0xFF00FF88) else Color(0xFF94A3B8),
                            fontSize = 11.sp,
                            fontWeight = if (isActive) FontWeight.Black else FontWeight.Medium
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // MÍDIA
            OutlinedTextField(
                value = mediaUrlInput.value,
                onValueChange = { mediaUrlInput.value = it },
                modifier = Modifier.fillMaxWidth().testTag("input_meta_organic_media_url"),
                label = { Text("URL da mídia (opcional)", fontSize = 10.sp) },
                placeholder = { Text("https://...", fontSize = 10.sp) },
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF080D0C),
                    unfocusedContainerColor = Color(0xFF080D0C),
                    focusedBorderColor = Color(0xFF00FF88),
                    unfocusedBorderColor = Color(0xFF263330)
                )
            )

            Spacer(modifier = Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Generation takes the chosen channel and media URL holders plus postState, so a
                // new post appears in the preview box below once the helper stores it.
                Button(
                    onClick = {
                        isRefreshing.value = true
                        scope.launch(Dispatchers.Main) {
                            // The context and loadData are forwarded so the helper can show
                            // messages and reload status afterwards.
                            generateMetaOrganicPost(context, loadData, selectedChannel.value, mediaUrlInput.value, { postState.value = it }) { isRefreshing.value = it }
                        }
                    },
                    modifier = Modifier
                        .weight(1.4f)
                        .heightIn(min = 48.dp)
                        .testTag("btn_generate_meta_organic_post"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00FF88), contentColor = Color.Black),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("GERAR POST META", fontSize = 11.sp, fontWeight = FontWeight.Black)
                }

                // Same busy-flag pattern as generation; this action gets no state holders besides
                // the busy flag, so any visible effect comes through loadData refreshing the
                // status.
                OutlinedButton(
                    onClick = {
                        isRefreshing.value = true
                        scope.launch(Dispatchers.Main) {
                            discoverMetaIgAccount(context, loadData) { isRefreshing.value = it }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("btn_discover_meta_ig"),
                    border = BorderStroke(1.dp, Color(0xFF00F2FE).copy(alpha = 0.5f)),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFF00F2FE))
                ) {
                    Text("DESCOBRIR IG", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // CARD DE GERAÇÃO RECENTE
            val currentPost = postState.value
            if (currentPost != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF080D0C))
                        .border(1.dp, Color(0xFF1F2D29), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                ) {
                    Column {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Header line built from the post's fields, e.g. id 12, status
                            // "DRAFT", keyword "MOTO" gives "#12 • DRAFT • CTA 'MOTO'".
                            Text(
                                "#${currentPost.id} • ${currentPost.status} • CTA '${currentPost.ctaKeyword}'",
                                color = Color(0xFFFFB800),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black
                            )
                            Text(
                                currentPost.channel,
                                color = Color(0xFF00F2FE),
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(currentPost.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            currentPost.caption,
                            color = Color(0xFFCBD5E1),
                            fontSize = 11.sp,
                            lineHeight = 15.sp
                        )
                        
                        // The video prompt and error message rows are skipped when blank, so a
                        // post without them shows only title and caption.
                        if (currentPost.museVideoPrompt.isNotBlank()) {
                            Spacer(modifier = Modifier.height(6.dp))
                            Text(
                                "Prompt Muse Reels: ${currentPost.museVideoPrompt}",
                                color = Color(0xFF00F2FE),
                                fontSize = 10.sp,
                                lineHeight = 14.sp
                            )
                        }
                        
                        if (currentPost.errorMessage.isNotBlank()) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(currentPost.errorMessage, color = Color(0xFFF87171), fontSize = 10.sp)
                        }

                        Spacer(modifier = Modifier.height(10.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Publishes the post captured when the card last recomposed; if
                            // postState changes, the next recomposition rebinds this button to the
                            // new post.
                            Button(
                                onClick = {
                                    isRefreshing.value = true
                                    scope.launch(Dispatchers.Main) {
                                        publishMetaOrganicPost(currentPost, context, loadData) { isRefreshing.value = it }
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("btn_publish_meta_organic_post"),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00F2FE), contentColor = Color.Black),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text("PUBLICAR AGORA", fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold)
                            }

                            // The text always contains the separator and header, even when
                            // museVideoPrompt is blank, e.g. caption "Oi" with an empty prompt
                            // copies "Oi\n\n---\nPROMPT MUSE:\n".
                            OutlinedButton(
                                onClick = {
                                    val fullText = currentPost.caption + "\n\n---\nPROMPT MUSE:\n" + currentPost.museVideoPrompt
                                    copyText(context, "Legenda + Prompt Muse", fullText)
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = 48.dp)
                                    .testTag("btn_copy_meta_organic_post"),
                                shape = RoundedCornerShape(8.dp),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                            ) {
                                Text("COPIAR", fontSize = 9.5.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // TESTE COMMENT-TO-DM
            Spacer(modifier = Modifier.height(12.dp))
            Text("TESTE COMMENT-TO-DM (INSTAGRAM / FACEBOOK):", color = Color(0xFF94A3B8), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Holds the keyword passed to the comment test; the holder itself is handed over,
                // so the helper reads its current value when it runs.
                OutlinedTextField(
                    value = testKeywordInput.value,
                    onValueChange = { testKeywordInput.value = it },
                    modifier = Modifier.weight(1.2f).testTag("input_meta_organic_test_keyword"),
                    placeholder = { Text("Palavra-chave", fontSize = 10.sp) },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = Color(0xFF080D0C),
                        unfocusedContainerColor = Color(0xFF080D0C),
                        focusedBorderColor = Color(0xFF00F2FE),
                        unfocusedBorderColor = Color(0xFF263330)
                    )
                )
                // Unlike the other actions, this one never sets isRefreshing, so no spinner shows
                // while the test runs.
                Button(
                    onClick = {
                        scope.launch(Dispatchers.Main) {
                            // simulationPreview is passed as a holder, so whatever text the test
                            // stores appears in the green box below.
                            simulateCommentToDm(loadData, context, testKeywordInput, simulationPreview)
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .testTag("btn_test_meta_organic_comment"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFB800), contentColor = Color.Black),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text("TESTAR GATILHO", fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }

            // The box appears as soon as the preview holds non-blank text and stays until that
            // text becomes blank again.
            if (simulationPreview.value.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF080D0C))
                        .padding(10.dp)
                ) {
                    Text(
                        simulationPreview.value,
                        color = Color(0xFF00FF88),
                        fontSize = 10.5.sp,
                        lineHeight = 15.sp
                    )
                }
            }
        }
    }
}

/**
 * Stateless badge: background, border and text colour all switch on isActive, and the text appends
 * " OK" or " OFF", e.g. "FB Page OK". Width comes from the caller's modifier, and long labels are
 * cut to one line with an ellipsis.
 */
@Composable
private fun OrganicStatusPill(label: String, isActive: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (isActive) Color(0xFF00FF88).copy(alpha = 0.14f) else Color(0xFF1F2937))
            .border(0.8.dp, if (isActive) Color(0xFF00FF88) else Color(0xFF475569), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "$label${if (isActive) " OK" else " OFF"}",
            color = if (isActive) Color(0xFF00FF88) else Color(0xFF94A3B8),
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Copies plain text to the system clipboard and confirms it with a short toast. The label serves
 * both as the clip description and in the toast, e.g. "Legenda + Prompt Muse copiado!".
 */
private fun copyText(context: Context, label: String, text: String) {
    // The cast assumes the system returns a ClipboardManager for this service name; a null result
    // would make the cast throw.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    // Replaces whatever was on the primary clipboard before.
    clipboard.setPrimaryClip(clip)
    Toast.makeText(context, "$label copiado!", Toast.LENGTH_SHORT).show()
}
