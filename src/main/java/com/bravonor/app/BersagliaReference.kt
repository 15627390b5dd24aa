package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor "bersaglia(I)V" and arity 1 must match the single Int parameter.
 */
internal class BersagliaReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "bersaglia", "bersaglia(I)V", 0),
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        (receiver as GiocoViewModel).bersaglia(value)
    }
}
