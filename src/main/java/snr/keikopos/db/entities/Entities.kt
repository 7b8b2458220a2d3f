/*
 * Plain row holders, each mirroring columns of one SQLite table and filled by the readers in
 * RepositorySwitcher.kt through Connection.baca. Nullable Double fields are read with
 * ResultSet.angka, so an SQL NULL stays null instead of becoming 0.0. Non-null Doubles are read
 * with getDouble, which turns NULL into 0.0. Deletion flags are Int where read with getInt and
 * Boolean where read with getBoolean, so callers compare them differently.
 */
package snr.keikopos.db.entities

/**
 * Sale header. Dates stay as text, so period filters compare them as strings.
 */
data class JualHeadEntity(
    val noTrx: String,
    val tanggal: String?,
    val namaCustomer: String?,
    val lokasi: String?,
    val bank: String?,
    val total: Double?,
    val charge: Double?,
    val dpp: Double?,
    val ppnRate: Double?,
    val ppnAmount: Double?,
    val tipePpn: String?,
    val nonTunai: Double?,
    val bayar: Double?,
    val sisa: Double?,
)

data class BeliHeadEntity(
    val noTrx: String?,
    val tanggal: String?,
    val namaSupplier: String?,
    val dpp: Double?,
    val ppnRate: Double?,
    val ppnAmount: Double?,
    val biayaPerolehan: Double?,
    val sisa: Double?,
)

data class ReturJualEntity(val tanggal: String?, val nominal: Double?, val ppnAmount: Double?, val isDeleted: Boolean)

data class ReturBeliEntity(val tanggal: String?, val ppnAmount: Double?, val isDeleted: Boolean)

data class CoAEntity(val kodeAkun: String, val nama: String, val namaCategory: String)

/**
 * tanggal is epoch milliseconds, unlike the text dates elsewhere, and is matched against
 * millisecond ranges such as those from toEpochMillis.
 */
data class JurnalHeadEntity(val id: Long, val tanggal: Long, val isDeleted: Int)

data class JurnalDetailEntity(
    val id: Long,
    val headId: Long,
    val kodeAkun: String,
    val debet: Double,
    val kredit: Double,
    val isDeleted: Int,
)

data class BayarExpedisiEntity(
    val tanggal: String,
    val expedisiId: String,
    val noTrx: String?,
    val jumlah: Double,
    val pphRate: Double,
    val pph23: Double,
)

data class ExpedisiEntity(val id: String, val nama: String)

/**
 * selisih and hpp are stored values and are not recomputed from sebelum and sekarang here.
 */
data class StokOpnameEntity(
    val tanggal: String?,
    val noTrx: String,
    val kodeBarang: String?,
    val namaBarang: String?,
    val lokasi: String?,
    val sebelum: Double?,
    val sekarang: Double?,
    val selisih: Double?,
    val hpp: Double?,
)

data class BayarProduksiEntity(
    val tanggal: String?,
    val noSpk: String,
    val jenis: String,
    val kodeAkunBayar: String?,
    val jumlah: Double,
    val pphRate: Double,
    val pph23: Double,
)

data class OverheadProduksiEntity(
    val noSpk: String,
    val nama: String,
    val kodeAkunBayar: String?,
    val biaya: Double,
    val isDeleted: Int,
)

data class BahanProduksiEntity(val noSpk: String, val kodeBahan: String, val qty: Double, val isDeleted: Int)

/**
 * Only kode and hpp are read from barang; hpp is null when the column is NULL.
 */
data class VBarang(val kode: String, val hpp: Double?)
