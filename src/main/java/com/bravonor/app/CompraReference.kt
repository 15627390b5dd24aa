package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and "compra(I)V" must stay in step with the signature of compra.
 */
internal class CompraReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "compra", "compra(I)V", 0),
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        (receiver as GiocoViewModel).compra(value)
    }
}
