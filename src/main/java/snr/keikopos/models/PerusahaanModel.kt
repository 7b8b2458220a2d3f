package snr.keikopos.models

/**
 * Profil perusahaan; pkp = 1 berarti dikukuhkan sebagai PKP.
 */
data class PerusahaanModel(
    val naPer: String?,
    val npwp: String?,
    val alamat: String?,
    val tlp: String?,
    val pkp: Int,
    val ppnVal: Double?,
)
