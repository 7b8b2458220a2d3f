package snr.keikopos.feature.laporan.pajak

/**
 * Ringkasan penjualan per metode bayar (dan bank untuk Non Tunai).
 */
data class BarisPenjualanMetode(
    val metode: String,
    val bank: String,
    val jumlahNota: Int,
    val nilai: Double,
    val ppn: Double,
)
