package com.bravonor.app.ui

/** Elemento preso: il suo `vid` e se si tratta di un oggetto. */
internal class Presa(val vid: Int, val oggetto: Boolean)
