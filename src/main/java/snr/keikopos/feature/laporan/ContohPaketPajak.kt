/*
 * Command-line runner that opens a database file, reads the first company row, builds the tax
 * package for a date range and prints every table as pipe-separated text. The switcher must be
 * created first, because opening it installs the schema that the company query relies on.
 */
package snr.keikopos.feature.laporan

import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.laporan.pajak.muatPaketPajak
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.angka
import snr.keikopos.shared.repository.baca
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Contoh: cetak paket pajak dari berkas database untuk satu masa, mis. `toko.db 2026-01-01 2026-03-31`. */
fun main(args: Array<String>) = runBlocking {
    // Both dates are passed to muatPaketPajak unchanged as text.
    require(args.size == 3) { "pakai: <berkas.db> <dari yyyy-MM-dd> <sampai yyyy-MM-dd>" }
    val switcher = RepositorySwitcher(args[0])
    // An empty perusahaan table gives null; the tests show that null yields the non-PKP package,
    // with PPh Final in place of the PPN sections.
    val perusahaan = switcher.koneksi.baca("SELECT * FROM perusahaan LIMIT 1") {
        PerusahaanModel(
            getString("naPer"), getString("npwp"), getString("alamat"), getString("tlp"), getInt("pkp"),
            angka("ppnVal"),
        )
    }.firstOrNull()
    // Dot for grouping and comma for decimals, so 1500000.0 prints as "1.500.000,00", the same
    // format the tests expect.
    val format = DecimalFormat("#,##0.00", DecimalFormatSymbols().apply { groupingSeparator = '.'; decimalSeparator = ',' })
    val dicetak = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    val paket = muatPaketPajak(switcher, args[1], args[2], perusahaan, { format.format(it) }, dicetak)
    println(paket.judul)
    paket.keLaporan().forEach { lap ->
        println("\n== ${lap.title} (${lap.periodLabel})")
        println(lap.headers.joinToString(" | "))
        lap.data.forEachIndexed { i, baris ->
            val gaya = lap.rowStyles.getOrNull(i).orEmpty()
            println(baris.joinToString(" | ") + if (gaya.isNotBlank()) "  [$gaya]" else "")
        }
        if (lap.footers.isNotEmpty()) println("-- " + lap.footers.joinToString(" | "))
    }
    switcher.koneksi.close()
}
