/*
 * Writes dispatch logs and optional campaign chart points to a semicolon-separated CSV in
 * app-private storage, then builds an Intent to share that file. exportToCsv computes dispatch
 * totals first, writes a KPI header block, then one row per dispatch, then a campaign section. It
 * returns a result object holding either the file and totals or an error message.
 * createShareIntent turns that file into a content URI under the package's ".provider" authority.
 * escapeCsv guards every free-text field so separators and quotes stay inside their column.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MarketingCsvExporter {

    /**
     * Created under context.filesDir, which is the app's internal storage.
     */
    private const val EXPORT_SUBDIR = "marketing_reports"

    /**
     * Generates a CSV file with historical dispatch logs and aggregated telemetry metrics.
     */
    fun exportToCsv(
        context: Context,
        dispatchLogs: List<MarketingDispatchLog> = MarketingDispatchLogManager.logs.toList(),
        campaignDataPoints: List<CampaignDataPoint> = emptyList()
    ): MarketingExportResult {
        try {
            // If the directory cannot be created, opening the FileWriter throws and the catch
            // returns a failure result.
            val exportDir = File(context.filesDir, EXPORT_SUBDIR)
            if (!exportDir.exists()) {
                exportDir.mkdirs()
            }

            // The name has only second precision, and FileWriter truncates existing files, so two
            // exports in the same second share one file and the later one overwrites it.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "jarvis_marketing_lucros_km_${timestamp}.csv"
            val csvFile = File(exportDir, fileName)

            // Compute aggregate summary metrics
            val totalProfitDispatches = dispatchLogs.sumOf { it.profitBrl }
            val totalKmDispatches = dispatchLogs.sumOf { it.distanceKm }
            // Weighted rather than a mean of rates: logs of 30 BRL/10 km and 10 BRL/30 km give
            // 40/40 = 1.00, not the average of 3.00 and 0.33. Zero total distance yields 0.0
            // instead of dividing.
            val avgRate = if (totalKmDispatches > 0) totalProfitDispatches / totalKmDispatches else 0.0

            // use closes the writer even if a write throws, before the catch runs. The BOM written
            // first lets spreadsheet apps detect UTF-8 for the accented headers.
            FileWriter(csvFile).use { writer ->
                // 0. UTF-8 BOM
                writer.write("\uFEFF")

                // 1. Sumário de KPIs
                writer.append("# RELATÓRIO DE TELEMETRIA E MARKETING AUTOMATIZADO - JARVIS PRO").append('\n')
                // Header lines start with '#' and put ';' between label and value, so they open as
                // two-column rows.
                writer.append("# Data de Geração;${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR")).format(Date())}").append('\n')
                writer.append("# Total de Disparos Registrados;${dispatchLogs.size}").append('\n')
                // The pt-BR locale uses a comma as the decimal separator, e.g. 1234.5 becomes
                // "1234,50". This is why ';' is the field delimiter.
                writer.append("# Lucro Consolidado Disparos (R$);${String.format(Locale("pt", "BR"), "%.2f", totalProfitDispatches)}").append('\n')
                writer.append("# KM Consolidado Disparos;${String.format(Locale("pt", "BR"), "%.2f", totalKmDispatches)}").append('\n')
                writer.append("# Taxa Média Ponderada (R$/KM);${String.format(Locale("pt", "BR"), "%.2f", avgRate)}").append('\n')
                writer.append("").append('\n')

                // 2. Disparos Enviados & Histórico de Notificações
                writer.append("# SEÇÃO 1: HISTÓRICO DETALHADO DE DISPAROS REALIZADOS").append('\n')
                // The column order must match the order of the row array built below.
                writer.append("ID;Data_Hora;Cenário;Lucro_Liquido_BRL;Distancia_KM;Taxa_BRL_por_KM;Economia_Combustivel_BRL;Status_Entrega_Push;Canal_Notificacao;Titulo_Push;Mensagem_Notificacao").append('\n')
                for (log in dispatchLogs) {
                    // A log with zero distance gets a rate of 0.0.
                    val rate = if (log.distanceKm > 0) log.profitBrl / log.distanceKm else 0.0
                    val row = arrayOf(
                        escapeCsv(log.id),
                        escapeCsv(log.timestampFormatted),
                        escapeCsv(log.scenarioName),
                        String.format(Locale("pt", "BR"), "%.2f", log.profitBrl),
                        String.format(Locale("pt", "BR"), "%.2f", log.distanceKm),
                        String.format(Locale("pt", "BR"), "%.2f", rate),
                        String.format(Locale("pt", "BR"), "%.2f", log.fuelSavedBrl),
                        escapeCsv(log.deliveryStatus),
                        escapeCsv(log.channelId),
                        escapeCsv(log.notificationTitle),
                        escapeCsv(log.notificationBody)
                    )
                    // Numbers are not escaped; they contain commas but never ';' or quotes.
                    writer.append(row.joinToString(";")).append('\n')
                }

                // 3. Dados Gráficos Ativos (Funil / Progressões)
                if (campaignDataPoints.isNotEmpty()) {
                    writer.append("").append('\n')
                    writer.append("# SEÇÃO 2: MÉTRICAS DE CONVERSÃO DO FUNIL (DADOS DOS GRÁFICOS RECHARTS)").append('\n')
                    writer.append("Campanha_Periodo;Lucro_Liquido_BRL;Distancia_KM;Taxa_BRL_por_KM;Assinantes_Convertidos").append('\n')
                    for (point in campaignDataPoints) {
                        val pRow = arrayOf(
                            escapeCsv(point.label),
                            String.format(Locale("pt", "BR"), "%.2f", point.profitBrl),
                            String.format(Locale("pt", "BR"), "%.2f", point.distanceKm),
                            String.format(Locale("pt", "BR"), "%.2f", point.ratePerKm),
                            "${point.conversionsCount}"
                        )
                        writer.append(pRow.joinToString(";")).append('\n')
                    }
                }
            }

            // recordsCount covers both sections, e.g. 5 logs and 3 points give 8. The money and
            // distance totals come only from the dispatch logs.
            return MarketingExportResult(
                success = true,
                file = csvFile,
                recordsCount = dispatchLogs.size + campaignDataPoints.size,
                totalProfitBrl = totalProfitDispatches,
                totalDistanceKm = totalKmDispatches,
                averageRatePerKm = avgRate
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure result carries no file. A fixed Portuguese message is used when the
            // exception has no localized message.
            return MarketingExportResult(
                success = false,
                errorMessage = e.localizedMessage ?: "Erro desconhecido ao gerar arquivo CSV"
            )
        }
    }

    /**
     * Creates an Intent to share the generated CSV file via FileProvider.
     */
    fun createShareIntent(context: Context, csvFile: File): Intent {
        val authority = "${context.packageName}.provider"
        // getUriForFile throws if the file lies outside the provider's configured paths. This
        // method does not catch that.
        val contentUri: Uri = FileProvider.getUriForFile(context, authority, csvFile)

        return Intent(Intent.ACTION_SEND).apply {
            type = "text/comma-separated-values"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_SUBJECT, "Relatório de Telemetria de Lucros por KM - Jarvis Marketing")
            putExtra(Intent.EXTRA_TEXT, "Segue anexo o relatório CSV exportado do MarketingDashboard contendo o histórico de disparos e métricas de conversão de lucros por KM rodado.")
            // Grants the receiving app read access to the content URI only, without any storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Replaces line breaks with spaces and wraps values containing semicolons or
     * double-quotes in double-quotes, doubling any inner double-quotes.
     */
    private fun escapeCsv(value: String): String {
        // Line breaks become spaces so each record stays on one line. For example, a;b"c becomes
        // "a;b""c" in the output.
        var clean = value.replace("\r", " ").replace("\n", " ")
        if (clean.contains(";") || clean.contains("\"")) {
            clean = "\"${clean.replace("\"", "\"\"")}\""
        }
        return clean
    }
}
