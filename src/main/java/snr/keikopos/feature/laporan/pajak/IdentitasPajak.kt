/*
 * Groups the business identity, PKP flag, PPN rate in percent and period text into one immutable
 * value.
 */
package snr.keikopos.feature.laporan.pajak

data class IdentitasPajak(
    val namaUsaha: String,
    val npwp: String,
    val alamat: String,
    val tlp: String,
    val pkp: Boolean,           // dikukuhkan sebagai PKP
    val tarifPpnPersen: Double,
    val periode: String,
    val dicetak: String,
)
