package snr.keikopos.feature.laporan.pajak

/**
 * Konversi kode akun -> "kode - nama".
 */
internal class PetaAkun(val nama: Map<String, String>) {

    // Ambil bagian kode saja bila masukan sudah berbentuk "kode - nama".
    private fun bersih(kode: String?): String = kode.orEmpty().substringBefore(" - ").trim()

    fun label(kode: String?): String {
        val k = bersih(kode)
        // Null or blank input shows "-".
        if (k.isBlank()) return "-"
        // A code missing from the map is shown bare, without a name.
        return nama[k]?.let { "$k - $it" } ?: k
    }
}
