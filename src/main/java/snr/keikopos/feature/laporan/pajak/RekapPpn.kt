package snr.keikopos.feature.laporan.pajak

/**
 * Rekap PPN masa pajak; kurangBayar negatif berarti lebih bayar.
 */
data class RekapPpn(
    val keluaran: Double,
    val returKeluaran: Double,
    val masukan: Double,
    val returMasukan: Double,
    val saldoHutangPpn: Double,
) {
    val keluaranNeto: Double get() = keluaran - returKeluaran
    val masukanNeto: Double get() = masukan - returMasukan
    val kurangBayar: Double get() = keluaranNeto - masukanNeto
}
