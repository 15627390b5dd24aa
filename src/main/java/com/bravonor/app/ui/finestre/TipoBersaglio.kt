package com.bravonor.app.ui.finestre

/** Tipi di bersaglio su cui si può rilasciare un oggetto trascinato. */
enum class TipoBersaglio { BORSA, EQUIP, MAGAZZINO, COMMERCIO, TERRENO, GIOCATORE, NPC }
