/*
 * Assembles a tax report from separate table sections. Helper functions set the period range,
 * round to two decimals, name months and compute PPh Final. Each `bagian*` function turns its own
 * row type into a `BagianPajak` with headers, body rows, a total row and one style tag per body
 * row. The caller supplies `fmt`, so every number is formatted outside this code. `PaketPajak`
 * holds the finished sections, and `keLaporan` converts them for the report generator.
 */
package snr.keikopos.feature.laporan.pajak

import snr.keikopos.feature.laporan.generator.ListReportData
import kotlin.math.round

/**
 * Hasil lengkap satu laporan pajak: judul + periode + bagian-bagian tabel.
 * Bisa dikonversi ke daftar [ListReportData], satu per bagian.
 */
data class PaketPajak(
    val judul: String,
    val periode: String,
    val bagian: List<BagianPajak>,
) {
    /**
     * Sections keep their order, and each one becomes a separate `ListReportData`. They all share
     * the package's `periode` label, and each section's `total` row becomes the footer.
     */
    fun keLaporan(): List<ListReportData> = bagian.map {
        ListReportData(
            title = it.judul,
            periodLabel = periode,
            headers = it.headers,
            data = it.rows,
            footers = it.total,
            rowStyles = it.rowStyles,
        )
    }
}

/** Rentang masa pajak: tanggal awal (10 karakter) dan tanggal akhir sampai 23:59:59. */
fun periodePajak(dari: String, sampai: String): Pair<String, String> {
    // Only the first ten characters are kept, so an input that has a time after the date is cut
    // down to the date alone. Shorter input is kept whole.
    val d = dari.trim().take(10)
    // The end value carries the last second of its day, so the pair covers the whole final day.
    val s = sampai.trim().take(10) + " 23:59:59"
    return d to s
}

/** Pembulatan ke dua desimal. */
fun bulatDuaDesimal(v: Double): Double = round(v * 100.0) / 100.0

/**
 * `bulan` is 1-based, and index `bulan - 1` picks the name. Values outside 1..12, such as 0 or 13,
 * give "?" instead of throwing.
 */
fun namaBulan(bulan: Int): String = listOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember",
).getOrElse(bulan - 1) { "?" }

/** PPh Final UMKM: tarif * neto per bulan; lewat batas bila total neto melewati batasBruto. */
fun hitungPphFinal(
    bulanan: List<OmzetBulan>, tarifPersen: Double = 0.5, batasBruto: Double = 4_800_000_000.0,
): PphFinal {
    // Each month's tax is rounded on its own. `kotlin.math.round` sends ties to the even integer,
    // so a tax of 0.125 becomes 12.5 hundredths, rounds to 12 and gives 0.12. For example, neto
    // 1,000,000 and 3,000,000 at 0.5% give 5,000 and 15,000.
    val per = bulanan.map { it to bulatDuaDesimal(it.neto * tarifPersen / 100.0) }
    // The total is summed from the already-rounded monthly values, so it matches the rows shown
    // (20,000 in the example).
    val total = bulatDuaDesimal(per.sumOf { it.second })
    // The limit check uses the unrounded sum of `neto` and a strict `>`. A total exactly equal to
    // `batasBruto` is not flagged.
    val brutoTotal = bulanan.sumOf { it.neto }
    // `lewatBatas` only raises a flag, and tax is still computed for every month.
    return PphFinal(per, total, lewatBatas = brutoTotal > batasBruto)
}

// ===== Render per blok =====

fun bagianIdentitas(i: IdentitasPajak) = BagianPajak(
    judul = "Identitas",
    headers = listOf("Keterangan", "Isi"),
    rows = listOf(
        listOf("Nama usaha", i.namaUsaha), listOf("NPWP", i.npwp.ifBlank { "(belum diisi)" }),
        listOf("Alamat", i.alamat), listOf("Telepon", i.tlp),
        listOf("Status PPN", if (i.pkp) "PKP" else "Non-PKP"),
        listOf("Tarif PPN", if (i.pkp) "${i.tarifPpnPersen}%" else "tidak memungut PPN"),
        listOf("Masa pajak", i.periode), listOf("Dicetak", i.dicetak),
        listOf("", ""),
        listOf("Cakupan", "penjualan per metode, PPN, PPh Final/PPh 23, biaya, penyesuaian stok, laba rugi, neraca ringkas"),
        listOf("Sumber angka", "pembukuan aplikasi (jurnal + nota). Sheet biaya memakai JURNAL — jalankan Proses Jurnal dulu."),
        listOf("Catatan PPh 23", "PPh 23 bukan akibat status PKP (PKP = PPN). PPh 23 melihat objek jasa dan lawan transaksi badan usaha."),
        listOf("PPh 23 ekspedisi", "Dipotong SAAT bayar hutang expedisi (isian PPh 23 di dialog Bayar) dan dirinci di sheet 'PPh 23 Ekspedisi'. Sudah dipotong di luar aplikasi? Catat di dialog yang sama supaya angkanya tidak hilang dari laporan."),
        listOf("Belum termasuk", "PPh 21/payroll, penyusutan aset tetap, nomor seri faktur pajak, koreksi fiskal"),
        listOf("Dasar", "PSAK 14, PSAK 72, PSAK 1, UU PPN/PMK 131/2024, PP 55/2022, UU PPh 23"),
        listOf("Pengingat", "Konsultasikan dengan konsultan pajak sebelum lapor; aplikasi membantu data, kepatuhan tetap tanggung jawab WP."),
    ),
)

/**
 * A blank bank shows as "-". The total row sums the nota count, value and PPN over all rows, and
 * every row gets an empty style.
 */
fun bagianPenjualanPerMetode(baris: List<BarisPenjualanMetode>, fmt: (Double) -> String) = BagianPajak(
    judul = "Penjualan per Metode",
    headers = listOf("Metode", "Bank / EDC", "Jml Nota", "Nilai", "PPN"),
    rows = baris.map { listOf(it.metode, it.bank.ifBlank { "-" }, it.jumlahNota.toString(), fmt(it.nilai), fmt(it.ppn)) },
    total = listOf("TOTAL", "", baris.sumOf { it.jumlahNota }.toString(), fmt(baris.sumOf { it.nilai }), fmt(baris.sumOf { it.ppn })),
    rowStyles = List(baris.size) { "" },
)

fun bagianRekapPpn(r: RekapPpn, fmt: (Double) -> String): BagianPajak {
    // This compares the PPN payable account balance with the computed underpayment. The difference
    // is rounded first, and anything up to 0.5 in absolute value counts as a match. For example,
    // 1,000.30 against 1,000.00 gives 0.30, so the footer shows 0.
    val selisihKontrol = bulatDuaDesimal(r.saldoHutangPpn - r.kurangBayar)
    return BagianPajak(
        judul = "Rekap PPN",
        headers = listOf("Uraian", "Nominal"),
        rows = listOf(
            listOf("PPN Keluaran", fmt(r.keluaran)), listOf("Retur Keluaran (−)", fmt(r.returKeluaran)),
            listOf("PPN Keluaran Neto", fmt(r.keluaranNeto)), listOf("PPN Masukan", fmt(r.masukan)),
            listOf("Retur Masukan (−)", fmt(r.returMasukan)), listOf("PPN Masukan Neto", fmt(r.masukanNeto)),
            listOf("PPN Kurang / Lebih Bayar", fmt(r.kurangBayar)), listOf("Saldo akun Hutang PPN (kontrol)", fmt(r.saldoHutangPpn)),
        ),
        total = if (kotlin.math.abs(selisihKontrol) > 0.5) {
            // This footer is used only when the difference is larger than the tolerance. It shows
            // the signed difference, and the last row's style becomes "warn".
            listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", fmt(selisihKontrol))
        } else {
            // Within tolerance, the footer reports a zero difference rather than the small rounded
            // remainder.
            listOf("Saldo akun cocok dengan kurang bayar", fmt(0.0))
        },
        rowStyles = listOf("", "", "total", "", "", "total", "total", if (kotlin.math.abs(selisihKontrol) > 0.5) "warn" else ""),
    )
}

/**
 * There is one body row per entry in `perBulan`. The warning row and its "warn" style are both
 * added only when `lewatBatas` is set, which keeps `rowStyles` the same length as `rows`.
 */
fun bagianPphFinal(p: PphFinal, fmt: (Double) -> String) = BagianPajak(
    judul = "PPh Final UMKM",
    headers = listOf("Bulan", "Jml Nota", "Peredaran Bruto", "Tarif", "PPh Terutang"),
    rows = p.perBulan.map { (o, pph) ->
        listOf(namaBulan(o.bulan), o.jumlahNota.toString(), fmt(o.neto), "0,5%", fmt(pph))
    } + if (p.lewatBatas) {
        // The warning fills five cells to match the five headers, with the message in the last
        // column.
        listOf(listOf(
            "Peringatan", "", "", "",
            "Peredaran bruto setahun melewati Rp 4,8 M — PPh Final UMKM tidak berlaku penuh, konsultasikan",
        ))
    } else emptyList(),
    total = listOf("TOTAL", "", "", "", fmt(p.total)),
    rowStyles = List(p.perBulan.size) { "" } + if (p.lewatBatas) listOf("warn") else emptyList(),
)

/**
 * Rows are sorted by account code and then by counterparty, using string order. The total sums the
 * same entries, so sorting does not change it.
 */
fun bagianBiaya(baris: List<BarisBiaya>, fmt: (Double) -> String) = BagianPajak(
    judul = "Biaya Operasional",
    headers = listOf("Kode Akun", "Nama Akun", "Lawan Transaksi", "Jumlah"),
    rows = baris.sortedWith(compareBy({ it.kodeAkun }, { it.lawan }))
        .map { listOf(it.kodeAkun, it.namaAkun, it.lawan, fmt(it.jumlah)) },
    total = listOf("TOTAL", "", "", fmt(baris.sumOf { it.jumlah })),
    rowStyles = List(baris.size) { "" },
)

/**
 * The total splits the values into gains and losses. For values 50,000 and -20,000, the third cell
 * shows fmt(50,000) " − " fmt(20,000), and the last cell shows the net 30,000. Zero values fall
 * into neither sum.
 */
fun bagianPenyesuaianStok(baris: List<BarisOpname>, fmt: (Double) -> String) = BagianPajak(
    judul = "Penyesuaian Stok",
    headers = listOf("Tanggal", "No. Trx", "Barang", "Lokasi", "Sebelum", "Sesudah", "Selisih", "HPP", "Nilai"),
    rows = baris.map {
        // There are nine cells per row to match the nine headers, and the date is cut to its first
        // ten characters.
        listOf(
            it.tanggal.take(10), it.noTrx, it.barang, it.lokasi, fmt(it.sebelum), fmt(it.sekarang),
            fmt(it.selisih), fmt(it.hpp), fmt(it.nilai),
        )
    },
    total = listOf(
        "NETO", "",
        fmt(baris.filter { it.nilai > 0 }.sumOf { it.nilai }) + " − " + fmt(baris.filter { it.nilai < 0 }.sumOf { -it.nilai }),
        "", "", "", "", "", fmt(baris.filter { it.nilai > 0 }.sumOf { it.nilai } - baris.filter { it.nilai < 0 }.sumOf { -it.nilai }),
    ),
    rowStyles = List(baris.size) { "" },
)

/** PPh 23 rekanan. Status PPN / tarif PPN tidak ikut mengubah rumus ini. */
fun bagianPph23(baris: List<BarisPph23>, fmt: (Double) -> String) = BagianPajak(
    judul = "PPh 23 Rekanan",
    headers = listOf("Tanggal", "No. SPK", "Rekanan", "Bruto", "Tarif", "PPh Dipotong"),
    rows = baris.map { listOf(it.tanggal.take(10), it.spk, it.lawan, fmt(it.bruto), "${it.tarifPersen}%", fmt(it.pph)) },
    total = listOf("TOTAL", "", "", fmt(baris.sumOf { it.bruto }), "", fmt(baris.sumOf { it.pph })),
    rowStyles = List(baris.size) { "" },
)

/** PPh 23 yang dipotong saat bayar hutang expedisi, diurutkan menurut tanggal. */
fun bagianPph23Ekspedisi(baris: List<BarisPph23Ekspedisi>, fmt: (Double) -> String) = BagianPajak(
    judul = "PPh 23 Ekspedisi",
    headers = listOf("Tanggal", "Expedisi", "No. Nota", "Bruto", "Tarif", "PPh Dipotong", "Dibayar"),
    rows = baris.sortedBy { it.tanggal }.map { listOf(
        it.tanggal.take(10), it.expedisi, it.nota.ifBlank { "-" }, fmt(it.bruto),
        if (it.tarifPersen > 0) "${it.tarifPersen}%" else "-", fmt(it.pph), fmt(it.neto),
    ) },
    total = listOf(
        "TOTAL", "", "", fmt(baris.sumOf { it.bruto }), "",
        fmt(baris.sumOf { it.pph }), fmt(baris.sumOf { it.neto }),
    ),
    rowStyles = List(baris.size) { "" },
)
