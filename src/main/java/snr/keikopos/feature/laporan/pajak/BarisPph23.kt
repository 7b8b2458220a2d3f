package snr.keikopos.feature.laporan.pajak

/**
 * Baris bukti potong PPh 23.
 */
data class BarisPph23(
    val tanggal: String,
    val spk: String,
    val lawan: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
)
