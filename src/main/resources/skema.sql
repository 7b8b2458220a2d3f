CREATE TABLE IF NOT EXISTS perusahaan (naPer TEXT, npwp TEXT, alamat TEXT, tlp TEXT, pkp INTEGER NOT NULL DEFAULT 0, ppnVal REAL);
CREATE TABLE IF NOT EXISTS jual_head (
    noTrx TEXT PRIMARY KEY, tanggal TEXT, namaCustomer TEXT, lokasi TEXT, bank TEXT, total REAL, charge REAL,
    dpp REAL, ppnRate REAL, ppnAmount REAL, tipePpn TEXT, nonTunai REAL, bayar REAL, sisa REAL
);
CREATE TABLE IF NOT EXISTS beli_head (
    noTrx TEXT, tanggal TEXT, namaSupplier TEXT, dpp REAL, ppnRate REAL, ppnAmount REAL, biayaPerolehan REAL, sisa REAL
);
CREATE TABLE IF NOT EXISTS retur_jual (tanggal TEXT, nominal REAL, ppnAmount REAL, isDeleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS retur_beli (tanggal TEXT, ppnAmount REAL, isDeleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS coa (kodeAkun TEXT PRIMARY KEY, nama TEXT NOT NULL, namaCategory TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS jurnal_head (id INTEGER PRIMARY KEY, tanggal INTEGER NOT NULL, isDeleted INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS jurnal_detail (
    id INTEGER PRIMARY KEY, headId INTEGER NOT NULL, kodeAkun TEXT NOT NULL, debet REAL NOT NULL DEFAULT 0,
    kredit REAL NOT NULL DEFAULT 0, isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS expedisi (id TEXT PRIMARY KEY, nama TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS bayar_expedisi (
    tanggal TEXT NOT NULL, expedisiId TEXT NOT NULL, noTrx TEXT, jumlah REAL NOT NULL, pphRate REAL NOT NULL DEFAULT 0,
    pph23 REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS stok_opname (
    tanggal TEXT, noTrx TEXT NOT NULL, kodeBarang TEXT, namaBarang TEXT, lokasi TEXT, sebelum REAL, sekarang REAL,
    selisih REAL, hpp REAL
);
CREATE TABLE IF NOT EXISTS bayar_produksi (
    tanggal TEXT, noSpk TEXT NOT NULL, jenis TEXT NOT NULL, kodeAkunBayar TEXT, jumlah REAL NOT NULL,
    pphRate REAL NOT NULL DEFAULT 0, pph23 REAL NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS produksi (noSpk TEXT PRIMARY KEY, tanggal TEXT);
CREATE TABLE IF NOT EXISTS overhead_produksi (
    noSpk TEXT NOT NULL, nama TEXT NOT NULL, kodeAkunBayar TEXT, biaya REAL NOT NULL, isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS bahan_produksi (
    noSpk TEXT NOT NULL, kodeBahan TEXT NOT NULL, qty REAL NOT NULL, isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS barang (kode TEXT PRIMARY KEY, hpp REAL);
