package snr.keikopos.feature.laporan.helper

import java.time.LocalDate
import java.time.ZoneId

/** Awal hari "yyyy-MM-dd" di zona waktu lokal, dalam milidetik. */
fun toEpochMillis(tanggal: String): Long =
    LocalDate.parse(tanggal).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
