package com.bravonor.app.ui

import android.content.Context
import androidx.compose.runtime.State
import com.google.android.filament.gltfio.AssetLoader
import com.bravonor.app.api.Aspetto
import com.bravonor.app.game3d.AnelloBersaglio
import com.bravonor.app.game3d.Guardaroba
import com.bravonor.app.game3d.NumeriDanno
import com.bravonor.app.game3d.PolvereDeiPassi
import com.bravonor.app.game3d.ScenaGioco
import com.bravonor.app.game3d.ScintilleColpo
import com.bravonor.app.game3d.Segnalini
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref

/** Inoltra il valore ricevuto ad aggiornaFotogramma insieme allo stato catturato della scena. */
class Gioco3DScreenFotogramma(
    private val boolRef0: Ref.BooleanRef,
    private val scena: ScenaGioco,
    private val boolRef1: Ref.BooleanRef,
    private val objRef0: Ref.ObjectRef<*>,
    private val objRef1: Ref.ObjectRef<*>,
    private val context: Context,
    private val objRef2: Ref.ObjectRef<*>,
    private val objRef3: Ref.ObjectRef<*>,
    private val atomicRef: AtomicReference<*>,
    private val objRef4: Ref.ObjectRef<*>,
    private val boolRef2: Ref.BooleanRef,
    private val intRef: Ref.IntRef,
    private val objRef5: Ref.ObjectRef<*>,
    private val loader: AssetLoader,
    private val aspetto: Aspetto,
    private val guardaroba: Guardaroba,
    private val map0: Map<*, *>,
    private val map1: Map<*, *>,
    private val segnalini: Segnalini,
    private val map3: Map<*, *>,
    private val passi: PolvereDeiPassi,
    private val bersaglio: AnelloBersaglio,
    private val danno: NumeriDanno,
    private val colpo: ScintilleColpo,
    private val state0: State<*>,
    private val state1: State<*>,
    private val state2: State<*>,
    private val state3: State<*>,
    private val state4: State<*>,
    private val map4: Map<*, *>,
    private val map5: Map<*, *>,
    private val state5: State<*>,
) : (Float) -> Any? {
    /**
     * The shared Ref and AtomicReference holders persist across frames, so anything written into
     * them is seen on the next call. Arguments must keep the exact parameter order of
     * aggiornaFotogramma. Many share a type (Ref.ObjectRef, State, Map), so a swap still compiles
     * but feeds the wrong value. dt, the frame delta, always goes last.
     */
    public override fun invoke(dt: Float): Any? = aggiornaFotogramma(boolRef0, scena, boolRef1,
            objRef0, objRef1, context, objRef2, objRef3, atomicRef, objRef4, boolRef2, intRef, objRef5,
            loader, aspetto, guardaroba, map0, map1, segnalini, map3, passi, bersaglio, danno, colpo, state0,
            state1, state2, state3, state4, map4, map5, state5, dt)
}
