package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Owner, name, descriptor and receiver together decide equality with other raccogli references.
 */
internal class RaccogliReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "raccogli", "raccogli(I)V", 0),
    Function1<Int, Unit> {

    override fun invoke(value: Int) {
        (receiver as GiocoViewModel).raccogli(value)
    }
}
