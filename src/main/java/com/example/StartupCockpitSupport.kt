/*
 * Builds the startup card that checks which runtime grants and system settings the app still lacks
 * and offers one button per missing item. readCockpitPermissionStatus takes a snapshot of five
 * flags. StartupPermissionsReadinessCard keeps that snapshot in Compose state and re-reads it on
 * every ON_RESUME and after each permission dialog result. Each re-read also goes to the caller's
 * callback. Items that need a system settings screen start an activity with
 * FLAG_ACTIVITY_NEW_TASK, and a Toast with a manual path is shown if that fails.
 * PermissionActionRow draws each missing item's row in the same way.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Reads every flag directly from the system on each call and caches nothing, so it reflects
 * changes the user made in Settings. It is cheap enough to call on every resume.
 */
fun readCockpitPermissionStatus(context: Context): CockpitPermissionStatus {
    // Either location grant is enough. If the user picks only approximate location, fine is denied
    // and coarse is granted, so hasLocation is still true.
    val hasLocation = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    // POST_NOTIFICATIONS is only a runtime permission from API 33 (TIRAMISU). Older versions count
    // it as granted, so it never adds to the missing items there.
    val hasPostNotifications = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }

    // The enabled-listener set holds package names, so the check asks whether this app's own
    // package is among the enabled notification listeners. Any exception during the lookup counts
    // as not enabled rather than crashing the card.
    val hasNotificationListener = try {
        val enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(context)
        enabledListeners.contains(context.packageName)
    } catch (_: Exception) {
        false
    }

    // Either signal counts as granted: a live instance returned by getInstance, or
    // isAccessibilityEnabled reporting true for this context.
    val hasAccessibility = JarvisAccessibilityService.getInstance() != null ||
        JarvisAccessibilityService.isAccessibilityEnabled(context)

    // Overlay access is granted only on its own system settings screen, never by a runtime dialog,
    // so this call is the only way to see it.
    val hasOverlay = Settings.canDrawOverlays(context)

    return CockpitPermissionStatus(
        hasLocation = hasLocation,
        hasPostNotifications = hasPostNotifications,
        hasNotificationListener = hasNotificationListener,
        hasAccessibility = hasAccessibility,
        hasOverlay = hasOverlay,
    )
}

/**
 * Shows nothing once allCriticalReady is true; otherwise shows a card listing only the missing
 * items. onPermissionsUpdated runs after each re-read, not on the first read done when the state
 * is created.
 */
@Composable
fun StartupPermissionsReadinessCard(
    onPermissionsUpdated: (CockpitPermissionStatus) -> Unit = {},
) {
    val context = LocalContext.current
    val palette = LocalCockpitPalette.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The first snapshot is read synchronously when the state is first remembered. Later values
    // come only from refreshStatus.
    var status by remember { mutableStateOf(readCockpitPermissionStatus(context)) }
    var showAccessibilityDisclosure by remember { mutableStateOf(false) }

    // Re-created when context or onPermissionsUpdated changes. It stores the new snapshot, which
    // triggers recomposition, then reports it to the caller.
    val refreshStatus: () -> Unit = remember(context, onPermissionsUpdated) {
        {
            val next = readCockpitPermissionStatus(context)
            status = next
            onPermissionsUpdated(next)
            // Whenever location is present on a refresh, start is called on both services, so it
            // can run many times, once per resume. Exceptions from either start are ignored so the
            // card keeps updating.
            if (next.hasLocation) {
                try {
                    LocationForegroundService.start(context)
                    RadarKeepAliveForegroundService.start(context)
                } catch (_: Exception) {}
            }
        }
    }

    // Returning from any Settings screen resumes the lifecycle owner, and that is what makes the
    // card notice grants made outside the app. The observer is removed when the effect leaves
    // composition or the owner changes, and it always calls the latest refreshStatus.
    val latestRefreshStatus by rememberUpdatedState(refreshStatus)
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) latestRefreshStatus()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The result map is not inspected. Whatever the user chose, the status is simply re-read from
    // the system.
    val locationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { refreshStatus() }

    // As with location, the granted boolean is ignored in favour of a fresh full read.
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refreshStatus() }

    // The lifecycle observer and launchers are already set up above this return. So the card stays
    // hidden while everything is ready and comes back on the next resume if a grant is revoked.
    if (status.allCriticalReady) return

    // Accessibility is never opened directly from its row. Its button only sets this flag, so this
    // explanation dialog always appears before the settings screen.
    if (showAccessibilityDisclosure) {
        AlertDialog(
            onDismissRequest = { showAccessibilityDisclosure = false },
            confirmButton = {
                Button(
                    onClick = {
                        showAccessibilityDisclosure = false
                        try { JarvisAccessibilityService.openAccessibilitySettings(context) } catch (_: Exception) {
                            // Shown only if openAccessibilitySettings throws; the dialog has
                            // already been closed by then.
                            Toast.makeText(context, "Abra Configurações > Acessibilidade.", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.emerald),
                ) {
                    Text("Ativar")
                }
            },
            dismissButton = {
                OutlinedButton(
                    onClick = { showAccessibilityDisclosure = false },
                    modifier = Modifier.height(48.dp),
                ) {
                    Text("Agora não", color = palette.textSecondary)
                }
            },
            title = {
                Text(
                    "Acessibilidade (Somente Leitura)",
                    color = palette.textPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Black,
                )
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "O Radar Coordinator usa a Acessibilidade apenas para ler o valor em R\$, a distância em km das chamadas na tela e abrir apps em tela dividida.\n\nNenhum clique ou toque automático é feito nos apps de entrega.\n\nNo Android 13+: se a opção aparecer bloqueada ('Configuração restrita'), toque abaixo em 'Abrir Info do App', toque nos 3 pontinhos (⋮) > Permitir configurações restritas e depois volte para ativar.",
                        color = palette.textSecondary,
                        fontSize = 12.5.sp,
                        lineHeight = 18.sp,
                    )
                    // Opens this app's own details page. On Android 13+ that is where the text
                    // tells the user to allow restricted settings before accessibility can be
                    // switched on.
                    OutlinedButton(
                        onClick = {
                            try {
                                // Uri.fromParts with the "package" scheme gives a package:<name>
                                // URI. The settings action uses it to pick this app's details
                                // page.
                                val appInfoIntent = Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null)
                                )
                                // NEW_TASK lets startActivity work even when the context is not an
                                // Activity.
                                appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(appInfoIntent)
                            } catch (_: Exception) {
                                Toast.makeText(context, "Abra Configurações > Aplicativos > Radar Coordinator.", Toast.LENGTH_LONG).show()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 48.dp),
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        Text(
                            "Abrir Info do App (⋮ Permitir Restritas)",
                            color = palette.amber,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            },
            containerColor = palette.surface,
        )
    }

    // The testTag gives UI tests a stable handle, since the card appears only while at least one
    // item is missing.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("permissions_readiness_card"),
        shape = RoundedCornerShape(18.dp),
        color = palette.surface,
        border = BorderStroke(1.5.dp, palette.amber.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // ── Cabeçalho ───────────────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(palette.amberTint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Security,
                            contentDescription = "Configuração inicial do Radar",
                            modifier = Modifier.size(18.dp),
                            tint = palette.amber,
                        )
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                    Column {
                        // missingCount comes from the status object, so the number in the header
                        // follows the same snapshot as the rows shown below.
                        Text(
                            "Ative ${status.missingCount} permissão(ões) do Radar",
                            color = palette.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                        Text(
                            "Necessário para ler chamadas e dividir tela automático.",
                            color = palette.textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // ── Linhas por grupo de permissão ────────────────────────
            if (!status.hasLocation) {
                PermissionActionRow(
                    title = "GPS em Tempo Real",
                    subtitle = "Calcula velocidade, R$/km e trava de segurança.",
                    buttonLabel = "Permitir GPS",
                ) {
                    // Both location permissions are requested together so the user can choose
                    // precise or approximate. Either one satisfies hasLocation.
                    locationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        ),
                    )
                }
            }

            // The SDK check keeps the POST_NOTIFICATIONS request from ever being launched below
            // API 33, where that permission cannot be requested at runtime.
            if (!status.hasPostNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionActionRow(
                    title = "Notificações e Alertas",
                    subtitle = "Exibe avisos de blitz e combos na barra superior.",
                    buttonLabel = "Permitir",
                ) {
                    notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }

            if (!status.hasNotificationListener) {
                PermissionActionRow(
                    title = "Leitura de Notificações",
                    subtitle = "Captura chamadas do iFood, 99, Uber e Rappi.",
                    buttonLabel = "Ativar",
                ) {
                    // There is no runtime dialog for listener access, so the user is sent to the
                    // system list of notification listeners. A Toast with the manual path is shown
                    // if no activity handles the intent.
                    try {
                        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        Toast.makeText(context, "Abra Configurações > Acesso a notificações.", Toast.LENGTH_LONG).show()
                    }
                }
            }

            // Unlike the other rows, this button opens nothing itself; it only sets the flag that
            // shows the explanation dialog.
            if (!status.hasAccessibility) {
                PermissionActionRow(
                    title = "Acessibilidade e Tela Dividida",
                    subtitle = "Lê o card na tela e divide 2 apps no combo.",
                    buttonLabel = "Ativar",
                ) { showAccessibilityDisclosure = true }
            }

            if (!status.hasOverlay) {
                PermissionActionRow(
                    title = "Sobrepor Outros Apps (HUD)",
                    subtitle = "Mostra lucro/km flutuante sobre os apps de entrega.",
                    buttonLabel = "Ativar",
                ) {
                    try {
                        // The package: URI makes the overlay screen open on this app's own toggle
                        // rather than the full list of apps.
                        val intent = Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:${context.packageName}"),
                        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        Toast.makeText(context, "Abra Configurações > Aparecer sobre outros apps.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}

/**
 * Shared layout for one missing item. The text column takes the remaining width through weight, so
 * long subtitles wrap instead of pushing the button off the row.
 */
@Composable
private fun PermissionActionRow(
    title: String,
    subtitle: String,
    buttonLabel: String,
    onClick: () -> Unit,
) {
    val palette = LocalCockpitPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.cardSurface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The end padding keeps a 10dp gap between the wrapped text and the button.
        Column(
            modifier = Modifier.weight(1f).padding(end = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = palette.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = palette.textSecondary, fontSize = 11.sp)
        }
        // The minimum height of 48dp keeps the tap target at the accessibility minimum even with
        // zero vertical content padding.
        Button(
            onClick = onClick,
            modifier = Modifier.defaultMinSize(minHeight = 48.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.emerald),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) {
            Text(buttonLabel, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
}
