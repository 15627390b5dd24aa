package com.bravonor.app.ui

/** Elemento preso: il suo `vid` e se si tratta di un oggetto. */
private class Presa(val vid: Int, val oggetto: Boolean)
