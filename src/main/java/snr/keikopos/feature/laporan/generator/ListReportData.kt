package snr.keikopos.feature.laporan.generator

/**
 * Satu tabel untuk generator laporan.
 */
data class ListReportData(
    val title: String,
    val periodLabel: String,
    val headers: List<String>,
    val data: List<List<String>>,
    val footers: List<String>,
    val rowStyles: List<String>,
)
