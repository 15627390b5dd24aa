package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ChiudiMagazzinoReference(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, GiocoViewModel::class.java, "chiudiMagazzino", "chiudiMagazzino()V", 0),
    Function0<Unit> {

    /**
     * The receiver cast is unchecked, so anything but a GiocoViewModel throws ClassCastException
     * when invoked.
     */
    override fun invoke() {
        (receiver as GiocoViewModel).chiudiMagazzino()
    }
}
