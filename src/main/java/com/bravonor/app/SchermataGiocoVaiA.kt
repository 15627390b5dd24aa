package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel

/** Riferimento legato a [GiocoViewModel.vaiA], usato dal gioco 2D. */
internal fun schermataGiocoVaiA(vm: GiocoViewModel): (Float, Float) -> Unit = vm::vaiA
