package snr.keikopos.feature.laporan.pajak

/**
 * Daftar Beban Usaha.
 */
data class BarisBiaya(
    val kodeAkun: String,
    val namaAkun: String,
    val lawan: String,
    val jumlah: Double,
)
