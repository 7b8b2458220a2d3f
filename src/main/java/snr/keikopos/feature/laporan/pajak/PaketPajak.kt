package snr.keikopos.feature.laporan.pajak

import snr.keikopos.feature.laporan.generator.ListReportData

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
     * One report per section, all sharing this period; the package judul is not carried over. No
     * sections gives an empty list.
     */
    fun keLaporan(): List<ListReportData> = bagian.map {
        ListReportData(
            title = it.judul,
            periodLabel = periode,
            headers = it.headers,
            data = it.rows,
            footers = it.footers,
            rowStyles = it.rowStyles,
        )
    }
}
