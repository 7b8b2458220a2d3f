package snr.keikopos.shared.pajak

/**
 * Nilai penjualan satu nota tanpa PPN: PPN hanya dikurangkan bila sudah termasuk dalam harga
 * (INCLUDED); pada EXCLUDED PPN ditagih di atas total.
 */
fun nilaiPenjualanNota(total: Double?, charge: Double, ppnAmount: Double, tipePpn: String): Double =
    (total ?: 0.0) + charge - if (tipePpn == "INCLUDED") ppnAmount else 0.0
