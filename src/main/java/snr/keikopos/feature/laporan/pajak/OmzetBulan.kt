package snr.keikopos.feature.laporan.pajak

/**
 * Rekap penjualan per bulan.
 */
data class OmzetBulan(
    val bulan: Int,
    val jumlahNota: Int,
    val nilai: Double,
    val retur: Double = 0.0,
) { val neto: Double get() = nilai - retur }
