/*
 * Opens one SQLite connection per instance, applies the bundled schema script to it, and then
 * shares that connection among every repository created here. All queries run through baca, which
 * binds parameters by position and returns a fully read list. Date filters are inclusive string
 * comparisons for tables with text dates and millisecond comparisons for the journal. Several
 * readers return rows whose deletion flag is set and leave filtering to the code that uses them.
 * Closing koneksi ends every repository at once.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import snr.keikopos.db.entities.*
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/**
 * Semua repository di atas satu berkas database SQLite; skema dipasang saat dibuka.
 */
class RepositorySwitcher(berkas: String) {
    /**
     * The schema script runs on every open. getResource followed by !! throws if /skema.sql is not
     * on the classpath.
     */
    val koneksi: Connection = DriverManager.getConnection("jdbc:sqlite:$berkas").also {
        it.jalankan(RepositorySwitcher::class.java.getResource("/skema.sql")!!.readText())
    }
    /**
     * Every repository receives the same Connection, so they share one session with SQLite.
     */
    val sumberDataLaporan = SumberDataLaporan(koneksi)
    val coARepository = CoARepository(koneksi)
    val returJualRepository = ReturJualRepository(koneksi)
    val returBeliRepository = ReturBeliRepository(koneksi)
    val jurnalRepository = JurnalRepository(koneksi)
    val laporanAkuntansiRepository = LaporanAkuntansiRepository(koneksi)
    val sumberDataMutasiStok = SumberDataMutasiStok(koneksi)
    val sumberDataProduksi = SumberDataProduksi(koneksi)
    val expedisiRepository = ExpedisiRepository(koneksi)
    val barangRepository = BarangRepository(koneksi)
}

/**
 * The script is split at every semicolon, so a statement must not contain a semicolon inside
 * itself. Blank pieces, such as the text after the final semicolon, are skipped. A single
 * Statement is reused for all pieces.
 */
internal fun Connection.jalankan(skrip: String) =
    createStatement().use { st -> skrip.split(";").filter { it.isNotBlank() }.forEach { st.execute(it) } }

/**
 * Parameters bind by position starting at 1. All rows are read into the list before the ResultSet
 * and the statement close, so the row lambda must not keep the ResultSet.
 */
internal fun <T> Connection.baca(sql: String, vararg nilai: Any?, baris: ResultSet.() -> T): List<T> =
    prepareStatement(sql).use { st ->
        nilai.forEachIndexed { i, v -> st.setObject(i + 1, v) }
        st.executeQuery().use { rs -> buildList { while (rs.next()) add(rs.baris()) } }
    }

/**
 * Casting to Number accepts both integer and real columns. NULL gives null, and a text value
 * throws ClassCastException.
 */
internal fun ResultSet.angka(kolom: String): Double? = (getObject(kolom) as Number?)?.toDouble()

class SumberDataLaporan(private val k: Connection) {
    // BETWEEN on text compares lexically, which orders yyyy-MM-dd values correctly. With akhir
    // "2026-02-28", a longer value with the same prefix, such as one with a time appended, sorts
    // after it and is excluded.
    fun jualHeads(awal: String, akhir: String) = k.baca("SELECT * FROM jual_head WHERE tanggal BETWEEN ? AND ?", awal, akhir) {
        JualHeadEntity(
            getString("noTrx"), getString("tanggal"), getString("namaCustomer"),
            getString("lokasi"), getString("bank"), angka("total"), angka("charge"), angka("dpp"), angka("ppnRate"), angka("ppnAmount"),
            getString("tipePpn"), angka("nonTunai"), angka("bayar"), angka("sisa"),
        )
    }

    fun beliHeads(awal: String, akhir: String) = k.baca("SELECT * FROM beli_head WHERE tanggal BETWEEN ? AND ?", awal, akhir) {
        BeliHeadEntity(
            getString("noTrx"), getString("tanggal"), getString("namaSupplier"), angka("dpp"), angka("ppnRate"),
            angka("ppnAmount"), angka("biayaPerolehan"), angka("sisa"),
        )
    }

    fun bayarExpedisiPeriode(awal: String, akhir: String) =
        k.baca("SELECT * FROM bayar_expedisi WHERE tanggal BETWEEN ? AND ?", awal, akhir) {
            BayarExpedisiEntity(
                getString("tanggal"), getString("expedisiId"), getString("noTrx"), getDouble("jumlah"),
                getDouble("pphRate"), getDouble("pph23"),
            )
        }
}

class CoARepository(private val k: Connection) {
    /**
     * The flow is cold: each collect runs the query again, emits a single list and completes. The
     * JDBC call blocks the collecting coroutine.
     */
    val allAkun: Flow<List<CoAEntity>> = flow {
        emit(k.baca("SELECT * FROM coa ORDER BY kodeAkun") { CoAEntity(getString("kodeAkun"), getString("nama"), getString("namaCategory")) })
    }
}

class ReturJualRepository(private val k: Connection) {
    val returJualFlow: Flow<List<ReturJualEntity>> = flow {
        // All retur rows are returned, deleted or not, with no date filter. getBoolean reads 0 as
        // false and any other number as true.
        emit(k.baca("SELECT * FROM retur_jual") {
            ReturJualEntity(getString("tanggal"), angka("nominal"), angka("ppnAmount"), getBoolean("isDeleted"))
        })
    }
}

class ReturBeliRepository(private val k: Connection) {
    val returBeliFlow: Flow<List<ReturBeliEntity>> = flow {
        emit(k.baca("SELECT * FROM retur_beli") { ReturBeliEntity(getString("tanggal"), angka("ppnAmount"), getBoolean("isDeleted")) })
    }
}

class JurnalRepository(private val k: Connection) {
    /**
     * Deleted heads are included; the isDeleted filter happens only in
     * LaporanAkuntansiRepository.saldo.
     */
    fun getHeadsByPeriod(dariMs: Long, sampaiMs: Long) =
        k.baca("SELECT * FROM jurnal_head WHERE tanggal BETWEEN ? AND ?", dariMs, sampaiMs) {
            JurnalHeadEntity(getLong("id"), getLong("tanggal"), getInt("isDeleted"))
        }

    /**
     * Neither deletion flag is checked here, and only the head's date bounds the range.
     */
    fun getDetailPeriode(dariMs: Long, sampaiMs: Long) = k.baca(
        "SELECT d.* FROM jurnal_detail d JOIN jurnal_head h ON h.id = d.headId WHERE h.tanggal BETWEEN ? AND ?",
        dariMs, sampaiMs,
    ) {
        JurnalDetailEntity(
            getLong("id"), getLong("headId"), getString("kodeAkun"), getDouble("debet"), getDouble("kredit"), getInt("isDeleted"),
        )
    }
}

class SumberDataMutasiStok(private val k: Connection) {
    fun opnamePeriode(awal: String, akhir: String) = k.baca("SELECT * FROM stok_opname WHERE tanggal BETWEEN ? AND ?", awal, akhir) {
        StokOpnameEntity(
            getString("tanggal"), getString("noTrx"), getString("kodeBarang"), getString("namaBarang"), getString("lokasi"),
            angka("sebelum"), angka("sekarang"), angka("selisih"), angka("hpp"),
        )
    }
}

class SumberDataProduksi(private val k: Connection) {
    /**
     * toSet removes repeated noSpk values.
     */
    fun spkPeriode(awal: String, akhir: String) =
        k.baca("SELECT noSpk FROM produksi WHERE tanggal BETWEEN ? AND ?", awal, akhir) { getString("noSpk") }.toSet()

    /**
     * This reader and the two below read whole tables with no date or deletion filter. Each row
     * carries noSpk so it can be matched against spkPeriode.
     */
    fun bayarSemua() = k.baca("SELECT * FROM bayar_produksi") {
        BayarProduksiEntity(
            getString("tanggal"), getString("noSpk"), getString("jenis"), getString("kodeAkunBayar"), getDouble("jumlah"),
            getDouble("pphRate"), getDouble("pph23"),
        )
    }

    fun overheadSemua() = k.baca("SELECT * FROM overhead_produksi") {
        OverheadProduksiEntity(getString("noSpk"), getString("nama"), getString("kodeAkunBayar"), getDouble("biaya"), getInt("isDeleted"))
    }

    fun bahanSemua() = k.baca("SELECT * FROM bahan_produksi") {
        BahanProduksiEntity(getString("noSpk"), getString("kodeBahan"), getDouble("qty"), getInt("isDeleted"))
    }
}

class ExpedisiRepository(private val k: Connection) {
    fun getAllList() = k.baca("SELECT * FROM expedisi") { ExpedisiEntity(getString("id"), getString("nama")) }
}

class BarangRepository(private val k: Connection) {
    fun getVBarangList() = k.baca("SELECT kode, hpp FROM barang") { VBarang(getString("kode"), angka("hpp")) }
}
