/*
 * Builds profit-and-loss and balance-sheet figures from one grouped query. saldo sums debet minus
 * kredit per account over live journal lines in a millisecond range. labaRugi and getNeraca then
 * set the sign of each sum by account category. getNeraca reuses labaRugi on its cumulative
 * balances to add the running profit line.
 */
package snr.keikopos.shared.repository

import java.sql.Connection

data class NilaiLaporan(val current: Double)

data class BiayaItem(val namaAkun: String, val nominal: Double)

data class LabaRugiData(
    val pendapatan: NilaiLaporan,
    val hpp: NilaiLaporan,
    val labaKotor: NilaiLaporan,
    val biayaOperasional: NilaiLaporan,
    val labaBersih: NilaiLaporan,
    val biayaItems: List<BiayaItem>,
)

data class NeracaItem(val kodeAkun: String, val namaAkun: String, val namaCategory: String, val saldo: Double)

/**
 * Laba rugi dan neraca dari baris jurnal yang hidup, menurut kategori akun di bagan akun.
 */
class LaporanAkuntansiRepository(private val k: Connection) {
    /**
     * debetKurangKredit is positive for a debit balance and negative for a credit balance.
     */
    private class SaldoAkun(val kodeAkun: String, val nama: String, val kategori: String, val debetKurangKredit: Double)

    /**
     * Both the head and the detail must be live. BETWEEN is inclusive at both ends. Categories are
     * upper-cased before comparison. Because of the inner join with coa, lines whose account is
     * not in coa are dropped, and accounts with no live lines in range do not appear.
     */
    private fun saldo(dariMs: Long, sampaiMs: Long) = k.baca(
        """SELECT c.kodeAkun, c.nama, UPPER(c.namaCategory) kategori, SUM(d.debet - d.kredit) saldo
           FROM jurnal_detail d JOIN jurnal_head h ON h.id = d.headId JOIN coa c ON c.kodeAkun = d.kodeAkun
           WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND h.tanggal BETWEEN ? AND ?
           GROUP BY c.kodeAkun ORDER BY c.kodeAkun""",
        dariMs, sampaiMs,
    ) { SaldoAkun(getString("kodeAkun"), getString("nama"), getString("kategori"), getDouble("saldo")) }

    fun getLabaRugi(dariMs: Long, sampaiMs: Long): LabaRugiData = labaRugi(saldo(dariMs, sampaiMs))

    private fun labaRugi(akun: List<SaldoAkun>): LabaRugiData {
        // Income accounts carry credit balances, so the sign is flipped: a credit of 3,350,000
        // gives a saldo of −3,350,000 and a pendapatan of 3,350,000.
        val pendapatan = -akun.filter { it.kategori == "PENDAPATAN" }.sumOf { it.debetKurangKredit }
        val hpp = akun.filter { it.kategori == "HPP" }.sumOf { it.debetKurangKredit }
        val biaya = akun.filter { it.kategori == "BIAYA" }.map { BiayaItem(it.nama, it.debetKurangKredit) }
        val biayaOperasional = biaya.sumOf { it.nominal }
        return LabaRugiData(
            NilaiLaporan(pendapatan), NilaiLaporan(hpp), NilaiLaporan(pendapatan - hpp), NilaiLaporan(biayaOperasional),
            NilaiLaporan(pendapatan - hpp - biayaOperasional), biaya,
        )
    }

    /** Saldo aktiva dan passiva sampai sampaiMs, ditambah laba sampai tanggal itu sebagai passiva. */
    fun getNeraca(sampaiMs: Long): List<NeracaItem> {
        // Starting at Long.MIN_VALUE makes every balance cumulative from the earliest entry.
        val akun = saldo(Long.MIN_VALUE, sampaiMs)
        // Categories other than AKTIVA and PASSIVA are dropped, and passiva are negated so credit
        // balances show as positive. The appended profit row comes from all entries up to
        // sampaiMs, not from a single period.
        return akun.mapNotNull {
            when (it.kategori) {
                "AKTIVA" -> NeracaItem(it.kodeAkun, it.nama, "AKTIVA", it.debetKurangKredit)
                "PASSIVA" -> NeracaItem(it.kodeAkun, it.nama, "PASSIVA", -it.debetKurangKredit)
                else -> null
            }
        } + NeracaItem("-", "Laba (Rugi) Berjalan", "PASSIVA", labaRugi(akun).labaBersih.current)
    }
}
