/*
 * Four possible origins for a cursor-held item, stored in ItemInPresa.origine.
 */
package com.bravonor.app.ui.finestre

enum class OrigineItem { BORSA, EQUIP, MAGAZZINO, COMMERCIO }
