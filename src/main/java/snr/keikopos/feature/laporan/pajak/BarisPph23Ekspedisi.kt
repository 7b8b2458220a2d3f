package snr.keikopos.feature.laporan.pajak

/**
 * Baris bukti potong PPh 23 untuk ongkos ekspedisi.
 */
data class BarisPph23Ekspedisi(
    val tanggal: String,
    val expedisi: String,
    val nota: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
) { val neto: Double get() = bulatDuaDesimal(bruto - pph) }
