package com.bravonor.game.net

// I pacchetti che il client manda in gioco (header, poi i campi little-endian). Le posizioni negli elenchi del
// server (negozio, scambio, magazzino) e le celle vanno come u16, le finestre come u8.

/** Gli attacchi: 0x02, vid u32, numero d'ordine del colpo u8. */
class Attacchi {
    private var colpo = 0

    fun build(vid: Int): ByteArray = PacketBuilder(0x02).u32(vid).u8(colpo++ and 0xFF).build()
}

fun buildTarget(vid: Int) = PacketBuilder(0x3D).u32(vid).build()
fun buildItemPickup(vid: Int) = PacketBuilder(0x0F).u32(vid).build()
fun buildOnClick(vid: Int) = PacketBuilder(0x1A).u32(vid).build()

// SHOP 0x32: sotto-tipo u8 (0 fine, 1 compra, 2 vendi, 3 vendi N), posizione u16, quantita' u8.
private fun shop(sub: Int, pos: Int = 0, count: Int = 0) = PacketBuilder(0x32).u8(sub).u16(pos).u8(count).build()
fun buildShopEnd() = shop(0)
fun buildShopBuy(pos: Int) = shop(1, pos, 1)
fun buildShopSell(pos: Int) = shop(2, pos, 1)
fun buildShopSell2(pos: Int, count: Int) = shop(3, pos, count)

/** 0x1D: l'indice della risposta (254 chiude). */
fun buildScriptAnswer(idx: Int) = PacketBuilder(0x1D).u8(idx).build()

/** 0x03, lunghezza totale u16, tipo u8, testo UTF-8 col NUL finale. */
fun buildChat(msg: String, tipo: Int): ByteArray {
    val testo = msg.toByteArray() + 0
    return PacketBuilder(0x03).u16(4 + testo.size).u8(tipo).bytes(testo).build()
}

fun buildItemUse(window: Int, cell: Int) = PacketBuilder(0x0B).u8(window).u16(cell).build()
fun buildItemMove(window: Int, cell: Int, toWindow: Int, toCell: Int, count: Int) =
    PacketBuilder(0x0D).u8(window).u16(cell).u8(toWindow).u16(toCell).u8(count).build()

/** 0x0C: finestra u8, cella u16, yang u32, quantita' u8; senza oggetto (finestra 0) butta solo yang. */
fun buildItemDrop(window: Int, cell: Int, gold: Long, count: Int) =
    PacketBuilder(0x0C).u8(window).u16(cell).u32(gold.toInt()).u8(count).build()
fun buildGoldDrop(yang: Long) = buildItemDrop(0, 0, yang, 0)
fun buildItemGive(vid: Int, window: Int, cell: Int, count: Int) =
    PacketBuilder(0x53).u32(vid).u8(window).u16(cell).u8(count).build()

fun buildSafeboxPassword(pin: String) = PacketBuilder(0x43).str(pin, 7).build()

/** 0x40 deposito / 0x41 prelievo: cella del magazzino u16, finestra u8, cella u16, primo posto libero u8. */
fun buildSafeboxCheckin(safeCell: Int, window: Int, cell: Int, auto: Boolean) =
    PacketBuilder(0x40).u16(safeCell).u8(window).u16(cell).u8(if (auto) 1 else 0).build()
fun buildSafeboxCheckout(safeCell: Int, window: Int, bagCell: Int, auto: Boolean) =
    PacketBuilder(0x41).u16(safeCell).u8(window).u16(bagCell).u8(if (auto) 1 else 0).build()
fun buildSafeboxItemMove(from: Int, to: Int, count: Int) = PacketBuilder(0x42).u16(from).u16(to).u8(count).build()
fun buildSafeboxClose() = PacketBuilder(0x44).build()

// EXCHANGE 0x50: sotto-tipo u8 (come quelli del server), arg u32, finestra u8, cella u16, posizione u8 (255 = a
// scelta del server).
private fun exchange(sub: Int, arg: Int = 0, window: Int = 0, cell: Int = 0, display: Int = 0) =
    PacketBuilder(0x50).u8(sub).u32(arg).u8(window).u16(cell).u8(display).build()
fun buildExchangeStart(vid: Int) = exchange(0, vid)
fun buildExchangeItemAdd(window: Int, cell: Int, display: Int) = exchange(1, 0, window, cell, display)
fun buildExchangeItemDel(pos: Int) = exchange(2, pos)
fun buildExchangeGoldAdd(yang: Long) = exchange(3, yang.toInt())
fun buildExchangeAccept() = exchange(4)
fun buildExchangeCancel() = exchange(5)

/** 0x51: cella u8, tipo u8; la cella 255 annulla. */
fun buildRefine(cell: Int, tipo: Int) = PacketBuilder(0x51).u8(cell).u8(tipo).build()
fun buildRefineCancel() = buildRefine(255, 0)
