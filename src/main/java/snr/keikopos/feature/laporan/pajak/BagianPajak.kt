package snr.keikopos.feature.laporan.pajak

/**
 * Satu tabel dalam paket pajak; total menjadi baris footer laporan.
 */
data class BagianPajak(
    val judul: String,
    val headers: List<String>,
    val rows: List<List<String>>,
    val total: List<String> = emptyList(),
    val rowStyles: List<String> = emptyList(),
)
