package snr.keikopos.feature.laporan.pajak

/**
 * Hasil perhitungan PPh Final: rincian per bulan, total, serta penanda
 * apakah omzet sudah melewati batas.
 */
data class PphFinal(
    val perBulan: List<Pair<OmzetBulan, Double>>,
    val total: Double,
    val lewatBatas: Boolean,
)
