/*
 * Builds a tax report package for one period. It reads sales, purchases, returns, journals,
 * production, stock opname and expedition payments through the repositories on RepositorySwitcher,
 * and turns each into a BagianPajak section with headers, rows and a total row. Sections are
 * appended in a fixed order inside one buildList, so that order is the printed order. The
 * company's PKP flag chooses between VAT sections and a monthly final income tax section. The
 * private helpers classify sales notes, build detail tables, derive expense lines from journal
 * entries and format the profit-loss and balance sheet.
 */
package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.flow.firstOrNull
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.pajak.nilaiPenjualanNota
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.NeracaItem
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * periodePajak turns dari and sampai into awal and akhir. The later filters compare tanggal
 * strings against these bounds as text, inclusive on both ends. fmt formats every amount, and
 * dicetak appears only in the identity section.
 */
suspend fun muatPaketPajak(
  switcher: RepositorySwitcher,
  dari: String,
  sampai: String,
  perusahaan: PerusahaanModel?,
  fmt: (Double) -> String,
  dicetak: String,
): PaketPajak {
  val (awal, akhir) = periodePajak(dari, sampai)
  val isPkp = perusahaan?.pkp == 1
  // The end bound is the first 10 characters of akhir converted to millis, plus 86,399,000 ms.
  // This reaches 23:59:59 of the last day, so journal and ledger entries made during that day
  // still fall inside the range.
  val sampaiMs = toEpochMillis(akhir.take(10)) + 86_399_000L
  val dariMs = toEpochMillis(awal)

  val sumber = switcher.sumberDataLaporan
  val jual = sumber.jualHeads(awal, akhir)
  val beli = sumber.beliHeads(awal, akhir)
  // Maps account code to name for labels; if the flow emits nothing, the map is empty.
  val akun = PetaAkun(switcher.coARepository.allAkun.firstOrNull().orEmpty().associate { it.kodeAkun to it.nama })

  // Deleted returns are dropped, and the rest are kept only when their tanggal lies within
  // awal..akhir.
  val returJual = switcher.returJualRepository.returJualFlow.firstOrNull().orEmpty()
    .filter { !it.isDeleted && (it.tanggal ?: "") >= awal && (it.tanggal ?: "") <= akhir }
  val returBeli = switcher.returBeliRepository.returBeliFlow.firstOrNull().orEmpty()
    .filter { !it.isDeleted && (it.tanggal ?: "") >= awal && (it.tanggal ?: "") <= akhir }

  val laporanAkun = switcher.laporanAkuntansiRepository
  val labaRugi = laporanAkun.getLabaRugi(dariMs, sampaiMs)
  // The balance sheet is taken at the period end only, not across the range.
  val neraca = laporanAkun.getNeraca(sampaiMs)

  val bagian = buildList {
    add(
      bagianIdentitas(
        IdentitasPajak(
          namaUsaha = perusahaan?.naPer.orEmpty(),
          npwp = perusahaan?.npwp.orEmpty(),
          alamat = perusahaan?.alamat.orEmpty(),
          tlp = perusahaan?.tlp.orEmpty(),
          pkp = isPkp,
          tarifPpnPersen = perusahaan?.ppnVal ?: 0.0,
          periode = "$awal s/d ${akhir.take(10)}",
          dicetak = dicetak,
        ),
      ),
    )

    // Penjualan: ringkas per metode lalu detail per metode
    val perMetode = jual.groupBy {
      // The order of checks decides the method. A note with sisa above 0.01 is Kredit even if part
      // was paid non-cash, e.g. sisa 5,000 with nonTunai 20,000 gives Kredit. Only non-cash notes
      // carry a bank label, so each non-cash bank forms its own group.
      when {
        notaKredit(it) -> Metode("Kredit", "")
        notaNonTunai(it) -> Metode("Non Tunai", akun.label(it.bank))
        else -> Metode("Tunai", "")
      }
    }
    // Summary rows are sorted by method name, then by bank label.
    add(
      bagianPenjualanPerMetode(
        perMetode.map { (k, list) ->
          BarisPenjualanMetode(
            metode = k.metode, bank = k.bank, jumlahNota = list.size,
            nilai = list.sumOf { nilaiNota(it) }, ppn = list.sumOf { it.ppnAmount ?: 0.0 },
          )
        }.sortedWith(compareBy({ it.metode }, { it.bank })),
        fmt,
      ),
    )
    // filterKeys on the method alone merges all non-cash bank groups into one detail table. The
    // flags add a bank column for non-cash and credit, and paid/remaining columns for credit.
    add(detailPenjualan("Penjualan Tunai", perMetode.filterKeys { it.metode == "Tunai" }.values.flatten(), akun, fmt, false, false))
    add(detailPenjualan("Penjualan Non Tunai", perMetode.filterKeys { it.metode == "Non Tunai" }.values.flatten(), akun, fmt, true, false))
    add(detailPenjualan("Penjualan Kredit", perMetode.filterKeys { it.metode == "Kredit" }.values.flatten(), akun, fmt, true, true))

    if (isPkp) {
      add(bagianPpn(
        "PPN Keluaran",
        jual.filter { (it.ppnAmount ?: 0.0) > 0.001 }.map {
          listOf((it.tanggal ?: "").take(10), it.noTrx, it.namaCustomer.orEmpty(),
            fmt(it.dpp ?: 0.0), "${it.ppnRate ?: 0.0}%", fmt(it.ppnAmount ?: 0.0)) }, "Customer", fmt))
      add(bagianPpn(
        "PPN Masukan",
        beli.filter { (it.ppnAmount ?: 0.0) > 0.001 }.map {
          listOf((it.tanggal ?: "").take(10), it.noTrx.orEmpty(), it.namaSupplier.orEmpty(),
            fmt(it.dpp ?: 0.0), "${it.ppnRate ?: 0.0}%", fmt(it.ppnAmount ?: 0.0)) }, "Supplier", fmt))
      // The payable-VAT balance comes from the balance item with exactly this account code; if
      // there is none, it is 0.
      val saldoPpn = neraca.firstOrNull { it.kodeAkun == "2221021001" }?.saldo ?: 0.0
      add(bagianRekapPpn(
        RekapPpn(
          keluaran = jual.sumOf { it.ppnAmount ?: 0.0 },
          returKeluaran = returJual.sumOf { it.ppnAmount ?: 0.0 },
          masukan = beli.sumOf { it.ppnAmount ?: 0.0 },
          returMasukan = returBeli.sumOf { it.ppnAmount ?: 0.0 },
          saldoHutangPpn = saldoPpn,
        ),
        fmt,
      ))
    } else {
      // For a yyyy-MM-dd value, take(7).takeLast(2) yields the month digits, so "…-03-…" gives 3.
      // Unparseable months become 0, which the 1..12 filter removes. Returns use the same
      // derivation, so returns in a month with no sales are not counted.
      val perBulan = jual.groupBy { (it.tanggal ?: "").take(7).takeLast(2).toIntOrNull() ?: 0 }
      add(bagianPphFinal(hitungPphFinal(perBulan.filterKeys { it in 1..12 }.map { (bln, list) ->
        OmzetBulan(
          bulan = bln, jumlahNota = list.size,
          nilai = list.sumOf { nilaiNota(it) },
          retur = returJual.filter { (it.tanggal ?: "").take(7).takeLast(2).toIntOrNull() == bln }
            .sumOf { it.nominal ?: 0.0 },
        )
      }.sortedBy { it.bulan }), fmt))
    }

    add(bagianBiaya(biayaDariJurnal(switcher, dariMs, sampaiMs, akun), fmt))

    // Biaya Expedisi - ongkir = biayaPerolehan di BeliHead
    val bayarExpedisi = sumber.bayarExpedisiPeriode(awal, akhir)
    // Withheld PPh 23 from expedition payments is summed per purchase note number. Payments
    // without a note number are ignored.
    val pphPerNota = bayarExpedisi.filter { !it.noTrx.isNullOrBlank() && it.pph23 > 0.001 }
      .groupBy { it.noTrx.orEmpty() }.mapValues { (_, v) -> v.sumOf { it.pph23 } }
    // Purchases with a shipping cost above 0.001 form this section, and it is added only when
    // there is at least one.
    val ongkir = beli.filter { (it.biayaPerolehan ?: 0.0) > 0.001 }
    if (ongkir.isNotEmpty()) {
      val totalPphEkspedisi = ongkir.sumOf { pphPerNota[it.noTrx.orEmpty()] ?: 0.0 }
      add(
        BagianPajak(
          judul = "Biaya Expedisi",
          headers = listOf("Tanggal", "No. Nota", "Supplier", "Ongkir", "Status", "PPh 23"),
          rows = ongkir.map { h ->
            val noTrx = h.noTrx.orEmpty()
            // A note counts as Lunas when its remaining balance is 0.01 or less.
            listOf(
              (h.tanggal ?: "").take(10), noTrx, h.namaSupplier.orEmpty(),
              fmt(h.biayaPerolehan ?: 0.0),
              if ((h.sisa ?: 0.0) > 0.01) "Belum lunas" else "Lunas",
              pphPerNota[noTrx]?.let { fmt(it) } ?: "-",
            )
          },
          total = listOf(
            "TOTAL", "", "", fmt(ongkir.sumOf { it.biayaPerolehan ?: 0.0 }), "", fmt(totalPphEkspedisi),
          ),
        ),
      )
    }

    // Biaya Produksi & Penyesuaian Stok
    add(biayaProduksi(switcher, awal, akhir, akun, fmt))
    val opname = switcher.sumberDataMutasiStok.opnamePeriode(awal, akhir)
    if (opname.isNotEmpty()) add(bagianPenyesuaianStok(opname.map {
      // The item label joins whichever of code and name are non-null with " - ".
      BarisOpname(it.tanggal.orEmpty(), it.noTrx, listOfNotNull(it.kodeBarang, it.namaBarang).joinToString(" - "),
        it.lokasi.orEmpty(), it.sebelum ?: 0.0, it.sekarang ?: 0.0, it.selisih ?: 0.0, it.hpp ?: 0.0)
    }, fmt))

    // PPh 23 Produksi
    val pph23 = switcher.sumberDataProduksi.bayarSemua()
      .filter { it.pph23 > 0.001 && (it.tanggal ?: "") >= awal && (it.tanggal ?: "") <= akhir }
    // Production payments enter only when PPh 23 exceeds 0.001 and the date is inside the period.
    if (pph23.isNotEmpty()) add(bagianPph23(
      pph23.map { BarisPph23(it.tanggal ?: "", it.noSpk, it.jenis, it.jumlah, it.pphRate, it.pph23) },
      fmt,
    ))
    // PPh 23 Ekspedisi
    if (bayarExpedisi.any { it.pph23 > 0.001 }) {
      // If expedition names fail to load, the error is printed and each row shows the raw
      // expedisiId instead.
      val namaExpedisi = runCatching {
        switcher.expedisiRepository.getAllList().associate { it.id to it.nama }
      }.getOrElse {
        println("[PaketPajak] gagal memuat nama expedisi: ${it.message}")
        emptyMap()
      }
      add(bagianPph23Ekspedisi(bayarExpedisi.filter { it.pph23 > 0.001 }.map {
        BarisPph23Ekspedisi(it.tanggal, namaExpedisi[it.expedisiId] ?: it.expedisiId,
          it.noTrx.orEmpty(), it.jumlah, it.pphRate, it.pph23)
      }, fmt))
    }

    // Laba Rugi & Neraca di bagian paling akhir paket.
    add(labaRugiBagian(labaRugi, fmt))
    add(neracaBagian(neraca, fmt))
  }

  // The title is trimmed, so an empty company name leaves no trailing space.
  return PaketPajak("PAKET PAJAK ${perusahaan?.naPer.orEmpty()}".trim(), "$awal s/d ${akhir.take(10)}", bagian)
}

/**
 * As a data class, equal method and bank values collapse into one groupBy key.
 */
private data class Metode(val metode: String, val bank: String)

/**
 * Null charge and PPN default to 0, and a null PPN type is treated as "EXCLUDED".
 */
private fun nilaiNota(h: JualHeadEntity) = nilaiPenjualanNota(
  h.total,
  h.charge ?: 0.0,
  h.ppnAmount ?: 0.0,
  h.tipePpn ?: "EXCLUDED",
)

private fun notaTunai(h: JualHeadEntity) = (h.nonTunai ?: 0.0) <= 0.01 && (h.sisa ?: 0.0) <= 0.01
private fun notaKredit(h: JualHeadEntity) = (h.sisa ?: 0.0) > 0.01
/**
 * Because Kredit is excluded first, a note can never be both Kredit and Non Tunai.
 */
private fun notaNonTunai(h: JualHeadEntity) = !notaKredit(h) && (h.nonTunai ?: 0.0) > 0.01

/**
 * Headers, rows and the total row apply the same two flags in the same positions, so every row has
 * the same column count as the headers. Rows are ordered by the tanggal string.
 */
private fun detailPenjualan(
  judul: String, list: List<JualHeadEntity>, akun: PetaAkun, fmt: (Double) -> String,
  denganBank: Boolean, denganSisa: Boolean,
): BagianPajak {
  val headers = buildList {
    add("Tanggal"); add("No. Nota"); add("Customer"); add("Lokasi")
    if (denganBank) add("Bank / EDC")
    add("Total"); add("PPN")
    if (denganSisa) { add("Dibayar"); add("Sisa") }
  }
  val rows = list.sortedBy { it.tanggal.orEmpty() }.map { h -> buildList {
    add((h.tanggal ?: "").take(10)); add(h.noTrx); add(h.namaCustomer.orEmpty())
    add(h.lokasi.orEmpty().ifBlank { "-" }); if (denganBank) add(akun.label(h.bank))
    add(fmt(nilaiNota(h))); add(fmt(h.ppnAmount ?: 0.0))
    if (denganSisa) { add(fmt(h.bayar ?: 0.0)); add(fmt(h.sisa ?: 0.0)) }
  } }
  val totalRow = buildList {
    add("TOTAL"); add("${list.size} nota"); add(""); add("")
    if (denganBank) add(""); add(fmt(list.sumOf { nilaiNota(it) }))
    add(fmt(list.sumOf { it.ppnAmount ?: 0.0 }))
    if (denganSisa) { add(fmt(list.sumOf { it.bayar ?: 0.0 })); add(fmt(list.sumOf { it.sisa ?: 0.0 })) }
  }
  // The last argument holds one empty string per row.
  return BagianPajak(judul, headers, rows, totalRow, rows.map { "" })
}

/**
 * The total is recovered from the formatted PPN column. Dots are removed and the comma becomes a
 * decimal point, so "1.234,50" becomes 1234.5, and unparseable text counts as 0. This matches fmt
 * only if fmt uses dot grouping and comma decimals.
 */
private fun bagianPpn(judul: String, baris: List<List<String>>, ketiga: String, fmt: (Double) -> String): BagianPajak =
  BagianPajak(judul, listOf("Tanggal", "No. Nota", ketiga, "DPP", "Tarif", "PPN"), baris,
    listOf("TOTAL", "${baris.size} nota", "", "", "", fmt(baris.sumOf { it[5].replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0 })),
    baris.map { "" })

private suspend fun biayaDariJurnal(switcher: RepositorySwitcher, dariMs: Long, sampaiMs: Long, akun: PetaAkun): List<BarisBiaya> {
  val j = switcher.jurnalRepository
  // Journal details are kept only when their head is non-deleted and inside the millisecond range.
  val head = j.getHeadsByPeriod(dariMs, sampaiMs).filter { it.isDeleted == 0 }.associateBy { it.id }
  val detail = j.getDetailPeriode(dariMs, sampaiMs).filter { it.isDeleted == 0 && it.headId in head.keys }
  val perHead = detail.groupBy { it.headId }
  return detail.filter {
    val nama = akun.nama[it.kodeAkun].orEmpty()
    (it.kodeAkun.startsWith("5") || it.kodeAkun.startsWith("6") || nama.contains("Biaya", true) || nama.contains("Beban", true)) && it.debet > 0.005
  }.map {
    // The counter accounts are the other credit lines of the same journal head, as distinct labels
    // joined by " / ", or "-" when there are none.
    val lawan = perHead[it.headId].orEmpty().filter { d -> d.id != it.id && d.kredit > 0.005 }
      .map { d -> akun.label(d.kodeAkun) }.distinct().joinToString(" / ").ifBlank { "-" }
    BarisBiaya(it.kodeAkun, akun.nama[it.kodeAkun].orEmpty().ifBlank { it.kodeAkun }, lawan, it.debet)
  }
}

private suspend fun biayaProduksi(
  switcher: RepositorySwitcher,
  awal: String,
  akhir: String,
  akun: PetaAkun,
  fmt: (Double) -> String,
): BagianPajak {
  val p = switcher.sumberDataProduksi
  val spk = p.spkPeriode(awal, akhir)
  // Overhead and material rows are limited to SPKs from the period. Payments are filtered by their
  // own date, so they can belong to SPKs outside that set.
  val overhead = p.overheadSemua().filter { it.isDeleted == 0 && it.noSpk in spk }
  val bayar = p.bayarSemua().filter { (it.tanggal ?: "") >= awal && (it.tanggal ?: "") <= akhir }
  val bahan = p.bahanSemua().filter { it.isDeleted == 0 && it.noSpk in spk }
  // Bahan dinilai qty × HPP terkini (VBarang).
  val hppBarang = switcher.barangRepository.getVBarangList().associate { it.kode to (it.hpp ?: 0.0) }

  val baris = buildList {
    overhead.forEach { add(listOf("Overhead", "-", it.noSpk, it.nama, akun.label(it.kodeAkunBayar), fmt(it.biaya))) }
    bayar.forEach { add(listOf("Titip ${it.jenis}", (it.tanggal ?: "").take(10), it.noSpk, "Pembayaran rekanan", akun.label(it.kodeAkunBayar), fmt(it.jumlah))) }
    // Materials are valued per SPK as qty × current HPP; a material code missing from the item
    // list is valued at 0.
    bahan.groupBy { it.noSpk }.forEach { (spk, list) ->
      add(
        listOf(
          "Bahan", "-", spk, "Bahan terpakai (${list.size} baris, qty × HPP terkini)", "-",
          fmt(list.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) }),
        ),
      )
    }
  }
  // With no production rows, the section has a single info row and no total row.
  if (baris.isEmpty()) {
    return BagianPajak("Biaya Produksi", listOf("Info"), listOf(listOf("Tidak ada biaya produksi pada periode ini")))
  }

  val headers = listOf("Jenis", "Tanggal", "No. SPK", "Keterangan", "Akun Bayar", "Jumlah")
  // The total recomputes the same three sums that fill the rows, so it matches the row amounts.
  val total = listOf(
    "", "", "", "", "TOTAL",
    fmt(
      overhead.sumOf { it.biaya } + bayar.sumOf { it.jumlah }
        + bahan.groupBy { it.noSpk }.values.sumOf { l -> l.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) } },
    ),
  )
  return BagianPajak("Biaya Produksi", headers, baris, total)
}

private fun labaRugiBagian(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak {
  // Every figure uses the current-period value; expense items are indented under gross profit.
  val rows = buildList {
    add(listOf("Pendapatan", fmt(lr.pendapatan.current)))
    add(listOf("Harga Pokok Penjualan", fmt(lr.hpp.current)))
    add(listOf("Laba Kotor", fmt(lr.labaKotor.current)))
    lr.biayaItems.forEach { add(listOf("  ${it.namaAkun}", fmt(it.nominal))) }
    add(listOf("Total Biaya", fmt(lr.biayaOperasional.current)))
    add(listOf("Laba Bersih", fmt(lr.labaBersih.current)))
  }
  return BagianPajak(
    "Laba Rugi", listOf("Uraian", "Nominal"), rows,
    listOf("Laba Bersih", fmt(lr.labaBersih.current)), rows.map { "" },
  )
}

private fun neracaBagian(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
  val rows = items.map { listOf(it.kodeAkun, it.namaAkun, it.namaCategory, fmt(it.saldo)) }
  // AKTIVA and PASSIVA are matched ignoring case. Items in any other category appear as rows but
  // are left out of both totals, and the last total column shows aktiva minus passiva.
  val aktiva = items.filter { it.namaCategory.equals("AKTIVA", true) }.sumOf { it.saldo }
  val passiva = items.filter { it.namaCategory.equals("PASSIVA", true) }.sumOf { it.saldo }
  return BagianPajak(
    "Neraca Ringkas", listOf("Kode Akun", "Nama Akun", "Kategori", "Saldo"), rows,
    listOf("TOTAL", "Aktiva ${fmt(aktiva)} · Passiva ${fmt(passiva)}", "", fmt(aktiva - passiva)), rows.map { "" },
  )
}
