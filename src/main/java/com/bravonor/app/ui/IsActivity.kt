package com.bravonor.app.ui

import android.app.Activity

/** Filtro che tiene solo le istanze di [Activity]. */
object IsActivity : Function1<Any?, Boolean> {
    /**
     * Null yields false, because null is not an Activity.
     */
    override fun invoke(valore: Any?): Boolean = valore is Activity
}
