package com.bravonor.app

import com.bravonor.app.game.GiocoViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor uses J, the JVM code for long, matching the Long parameter.
 */
internal class OffriYangReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, GiocoViewModel::class.java, "offriYang", "offriYang(J)V", 0),
    Function1<Long, Unit> {

    override fun invoke(value: Long) {
        (receiver as GiocoViewModel).offriYang(value)
    }
}
