/*
 * Each test builds a new SQLite file in a temporary directory from the schema plus the toko.sql
 * fixture. Most tests then load the January–February 2026 package and compare formatted strings
 * section by section. Other tests call the pure helpers hitungPphFinal, bagianPphFinal and
 * bagianRekapPpn with hand-built values, and one test queries LaporanAkuntansiRepository directly.
 */
package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.jalankan
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

class PaketPajakTest {
    /**
     * JUnit supplies a fresh directory for each test, so fixture rows never pile up across tests.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Same format as the command-line runner, so expected values use '.' for thousands and ',' for
     * decimals.
     */
    private val angka = DecimalFormat("#,##0.00", DecimalFormatSymbols().apply { groupingSeparator = '.'; decimalSeparator = ',' })
    private val fmt: (Double) -> String = { angka.format(it) }
    private val pkp = PerusahaanModel("Toko Maju", "01.234", "Bandung", "022", 1, 11.0)

    /**
     * The constructor applies the schema before the fixture script inserts its rows, so this order
     * is required.
     */
    private fun toko(): RepositorySwitcher {
        val s = RepositorySwitcher(File(dir, "toko.db").path)
        s.koneksi.jalankan(PaketPajakTest::class.java.getResource("/toko.sql")!!.readText())
        return s
    }

    /**
     * The printed-at time is fixed so the output does not depend on the clock.
     */
    private fun muat(perusahaan: PerusahaanModel?) =
        runBlocking { muatPaketPajak(toko(), "2026-01-01", "2026-02-28", perusahaan, fmt, "2026-03-01 08:00") }

    /**
     * single throws when a title is missing or repeated, which also checks that titles are unique.
     */
    private fun PaketPajak.bagian(judul: String) = bagian.single { it.judul == judul }

    @Test
    fun `PKP memuat semua bagian dengan angka dari database`() {
        // With pkp = 1 the package has sixteen sections, in exactly this order.
        val paket = muat(pkp)
        assertEquals(
            listOf(
                "Identitas", "Penjualan per Metode", "Penjualan Tunai", "Penjualan Non Tunai", "Penjualan Kredit",
                "PPN Keluaran", "PPN Masukan", "Rekap PPN", "Biaya Operasional", "Biaya Expedisi", "Biaya Produksi",
                "Penyesuaian Stok", "PPh 23 Rekanan", "PPh 23 Ekspedisi", "Laba Rugi", "Neraca Ringkas",
            ),
            paket.bagian.map { it.judul },
        )
        // J003 dibayar sebagian non tunai tetapi masih bersisa: tetap Kredit.
        assertEquals(
            listOf(
                listOf("Kredit", "-", "1", "3.050.000,00", "0,00"),
                listOf("Non Tunai", "1102001 - Bank BCA", "1", "2.000.000,00", "220.000,00"),
                listOf("Tunai", "-", "2", "1.500.000,00", "110.000,00"),
            ),
            paket.bagian("Penjualan per Metode").rows,
        )
        // Column 3 of a credit-sale row holds the location.
        assertEquals("Gudang", paket.bagian("Penjualan Kredit").rows.single()[3])
        assertEquals(listOf("TOTAL", "2 nota", "", "", "", "330.000,00"), paket.bagian("PPN Keluaran").total)
        assertEquals(listOf("PPN Kurang / Lebih Bayar", "154.000,00"), paket.bagian("Rekap PPN").rows[6])
        // A zero difference produces the "matches" footer; the mismatch case is tested separately
        // below.
        assertEquals(listOf("Saldo akun cocok dengan kurang bayar", "0,00"), paket.bagian("Rekap PPN").total)
        assertEquals("1.950.000,00", paket.bagian("Biaya Operasional").total.last())
        assertEquals(listOf("2026-01-08", "B001", "PT Sumber", "75.000,00", "Lunas", "1.500,00"), paket.bagian("Biaya Expedisi").rows.single())
        // SPK002 bertanggal Maret: overhead dan bahannya tidak masuk periode ini.
        assertEquals("595.000,00", paket.bagian("Biaya Produksi").total.last())
        assertEquals("-22.000,00", paket.bagian("Penyesuaian Stok").total.last())
        assertEquals("8.000,00", paket.bagian("PPh 23 Rekanan").total.last())
        assertEquals("73.500,00", paket.bagian("PPh 23 Ekspedisi").total.last())
        assertEquals(listOf("Laba Bersih", "4.400.000,00"), paket.bagian("Laba Rugi").total)
        assertEquals("0,00", paket.bagian("Neraca Ringkas").total.last())
    }

    @Test
    fun `tanpa perusahaan PPN diganti PPh Final per bulan`() {
        // With no company, the title is the bare default and PPh Final UMKM takes the place of
        // every PPN section.
        val paket = muat(null)
        assertEquals("PAKET PAJAK", paket.judul)
        val judul = paket.bagian.map { it.judul }
        assertEquals(listOf("Penjualan Kredit", "PPh Final UMKM", "Biaya Operasional"), judul.subList(4, 7))
        assertTrue(judul.none { "PPN" in it })
        // Retur Februari (200.000) mengurangi omzet; retur yang dihapus tidak.
        assertEquals(
            listOf(
                listOf("Januari", "2", "3.000.000,00", "0,5%", "15.000,00"),
                listOf("Februari", "2", "3.350.000,00", "0,5%", "16.750,00"),
            ),
            paket.bagian("PPh Final UMKM").rows,
        )
        assertEquals("31.750,00", paket.bagian("PPh Final UMKM").total.last())
    }

    @Test
    fun `keLaporan menyerahkan tiap bagian sebagai satu ListReportData`() {
        val paket = muat(pkp)
        val laporan = paket.keLaporan()
        assertEquals(paket.bagian.map { it.judul }, laporan.map { it.title })
        val rekap = laporan.single { it.title == "Rekap PPN" }
        assertEquals("2026-01-01 s/d 2026-02-28", rekap.periodLabel)
        assertEquals(listOf("Uraian", "Nominal"), rekap.headers)
        assertEquals(paket.bagian("Rekap PPN").rows, rekap.data)
        assertEquals(listOf("Saldo akun cocok dengan kurang bayar", "0,00"), rekap.footers)
        assertEquals(listOf("", "", "total", "", "", "total", "total", ""), rekap.rowStyles)
    }

    @Test
    fun `PPh Final ditandai hanya bila omzet melewati 4,8 M`() {
        // Turnover of exactly 4,800,000,000 is not flagged; only an amount above it is.
        assertEquals(false, hitungPphFinal(listOf(OmzetBulan(1, 1, 4_800_000_000.0))).lewatBatas)
        val lewat = bagianPphFinal(hitungPphFinal(listOf(OmzetBulan(1, 1, 4_000_000_000.0), OmzetBulan(2, 1, 900_000_000.0, 100.0))), fmt)
        // Two month rows get no style, and a warning row appended last gets "warn".
        assertEquals(listOf("", "", "warn"), lewat.rowStyles)
        assertEquals("Peringatan", lewat.rows.last().first())
        assertEquals("24.499.999,50", lewat.total.last())
    }

    @Test
    fun `Rekap PPN memperingatkan saldo hutang PPN yang tidak cocok`() {
        // Neto keluaran is 330 − 22 = 308 and neto masukan is 165 − 11 = 154, so kurangBayar is
        // 308 − 154 = 154. A saldo of 100 differs by 100 − 154 = −54, which triggers the warning
        // footer.
        val r = RekapPpn(keluaran = 330.0, returKeluaran = 22.0, masukan = 165.0, returMasukan = 11.0, saldoHutangPpn = 100.0)
        val bagian = bagianRekapPpn(r, fmt)
        assertEquals(listOf("PPN Kurang / Lebih Bayar", "154,00"), bagian.rows[6])
        assertEquals(listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", "-54,00"), bagian.total)
        assertEquals("warn", bagian.rowStyles.last())
    }

    @Test
    fun `laba rugi dan neraca hanya dari jurnal hidup menurut kategori akun`() {
        val akuntansi = toko().laporanAkuntansiRepository
        val dari = toEpochMillis("2026-02-01")
        // Adding 86,399,000 ms, one second short of a day, makes the range cover 28 February up to
        // 23:59:59 local time.
        val sampai = toEpochMillis("2026-02-28") + 86_399_000L
        val lr = akuntansi.getLabaRugi(dari, sampai)
        // February alone gives laba kotor 3,350,000 − 0 = 3,350,000 and laba bersih 3,350,000 −
        // 1,000,000 = 2,350,000.
        assertEquals(
            listOf(3_350_000.0, 0.0, 3_350_000.0, 1_000_000.0, 2_350_000.0),
            listOf(lr.pendapatan, lr.hpp, lr.labaKotor, lr.biayaOperasional, lr.labaBersih).map { it.current },
        )
        // The balance sheet is cumulative through 31 January, so Laba (Rugi) Berjalan includes all
        // profit up to that day.
        val januari = akuntansi.getNeraca(toEpochMillis("2026-01-31") + 86_399_000L).associate { it.namaAkun to it.saldo }
        assertEquals(9_131_000.0, januari["Kas"])
        assertEquals(176_000.0, januari["Hutang PPN"])
        assertEquals(2_050_000.0, januari["Laba (Rugi) Berjalan"])
    }
}
