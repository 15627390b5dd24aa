/*
 * Hosts a Filament scene in a SurfaceView and keeps it in step with the game state. Compose
 * overlays handle touch and draw labels, drop targets and the HUD. The AndroidView factory builds
 * the scene once and installs two callbacks before calling avvia. perFotogramma syncs the camera,
 * buildings, trees, actors, markers, target ring, damage numbers and particles. dopoLaCamera
 * projects names and drop targets into state the overlays read. Because those callbacks outlive
 * recompositions, every input they read goes through a rememberUpdatedState holder. Per-vid maps
 * tie the scene objects to entity ids and are pruned when a vid leaves stato.entita.
 */
package com.bravonor.app.ui

import android.content.Context
import android.view.SurfaceView
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.filament.EntityManager
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.bravonor.app.api.Aspetto
import com.bravonor.app.api.Render3d
import com.bravonor.app.game.Impostazioni
import com.bravonor.app.game.StatoGioco
import com.bravonor.app.game3d.Alberi
import com.bravonor.app.game3d.Altezze
import com.bravonor.app.game3d.AnelloBersaglio
import com.bravonor.app.game3d.Attore
import com.bravonor.app.game3d.DatiOggetti
import com.bravonor.app.game3d.Guardaroba
import com.bravonor.app.game3d.ModelloPg
import com.bravonor.app.game3d.NumeriDanno
import com.bravonor.app.game3d.OggettiScena
import com.bravonor.app.game3d.PolvereDeiPassi
import com.bravonor.app.game3d.ScenaGioco
import com.bravonor.app.game3d.ScintilleColpo
import com.bravonor.app.game3d.Segnalini
import com.bravonor.app.game3d.Terreno
import com.bravonor.app.game3d.caricaModelloPg
import com.bravonor.app.ui.finestre.StatoTrascinamento
import com.bravonor.app.ui.finestre.TipoBersaglio
import com.bravonor.app.ui.finestre.bersaglioRilascio
import com.bravonor.game.world.Danno
import com.bravonor.game.world.NavGrid
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.roundToInt

// Altezza a cui vengono scalati i personaggi.
private const val ALTEZZA_PG = 170f

/**
 * Draws the 3D view for the current stato. Touch results leave only through the callbacks: onTocco
 * gets a world point, onRaccogli gets an item vid, and onBersaglia gets an entity vid. grid
 * rebuilds the terrain only when a different instance arrives.
 */
@Composable
fun Gioco3DScreen(
    stato: StatoGioco,
    grid: NavGrid?,
    onTocco: (Float, Float) -> Unit,
    onRaccogli: (Int) -> Unit = {},
    onBersaglia: (Int) -> Unit = {},
    onEsci: () -> Unit = {},
    onCambiaVista: () -> Unit = {},
    render3d: Render3d? = null,
    aspetto: Aspetto? = null,
    onInventario: (() -> Unit)? = null,
    onOpzioni: (() -> Unit)? = null,
    onPersonaggio: (() -> Unit)? = null,
    impostazioni: Impostazioni? = null,
    datiDanno: () -> List<Danno> = { emptyList() },
    // Il trascinamento in corso: mentre dura, sopra ai personaggi della scena si
    // appoggiano bersagli di rilascio.
    trascinamento: StatoTrascinamento? = null,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // The frame lambdas are created once in the factory, so they must read stato through this
    // holder. Capturing stato directly would freeze its first value.
    val statoOra by rememberUpdatedState(stato)
    // Il modello vestito del PG: resta vuoto se arriva solo il ripiego.
    val vestito = remember { AtomicReference<ModelloPg?>(null) }
    // Keyed on render3d, so this reruns when that instance changes; a null value loads nothing.
    // The model is kept only when it has no ripiego. Otherwise vestito stays null and the player
    // is drawn from the race model.
    LaunchedEffect(render3d) {
        val r = render3d ?: return@LaunchedEffect
        val m = caricaModelloPg(ctx, r, "")
        // The frame loop compares this reference by identity, so storing a new ModelloPg makes it
        // rebuild the player actor on the next frame.
        if (m.ripiego == null) vestito.set(m)
    }
    val scena = rememberCoroutineScope()
    // Guardaroba is handed the composition's coroutine scope. apri below is launched once, so it
    // runs for the lifetime of the composition.
    val guardaroba = remember { Guardaroba(ctx, scena) }
    LaunchedEffect(Unit) { guardaroba.apri() }

    // Camera attorno al PG.
    var ampiezza by remember { mutableFloatStateOf(1200f) }
    var azimut by remember { mutableFloatStateOf(0f) }
    var inclinazione by remember { mutableFloatStateOf(55.7f) }
    // The holders below exist so that perFotogramma, dopoLaCamera and the pointer block, none of
    // which restart on recomposition, always see the latest values.
    val ampiezzaOra by rememberUpdatedState(ampiezza)
    val azimutOra by rememberUpdatedState(azimut)
    val inclinazioneOra by rememberUpdatedState(inclinazione)
    val toccoOra by rememberUpdatedState(onTocco)
    val raccogliOra by rememberUpdatedState(onRaccogli)
    val bersagliaOra by rememberUpdatedState(onBersaglia)
    val impostazioniOra by rememberUpdatedState(impostazioni)
    val datiDannoOra by rememberUpdatedState(datiDanno)
    val aspettoOra by rememberUpdatedState(aspetto)
    val trascinamentoOra by rememberUpdatedState(trascinamento)
    // I nomi sopra alle teste, ricalcolati a ogni fotogramma.
    val etichette = remember { mutableStateOf(emptyList<Etichetta>()) }
    // Le posizioni a schermo dei bersagli di rilascio, solo durante un trascinamento.
    val bersagli = remember { mutableStateOf(emptyList<BersaglioScena>()) }
    // Holds the last grid sent to the terrain, compared by identity in update.
    var gridMostrata by remember { mutableStateOf<NavGrid?>(null) }
    // The tap handler projects touches through this scene. It is null before the factory runs and
    // after onRelease.
    var scenaViva by remember { mutableStateOf<ScenaGioco?>(null) }

    // Soglia oltre la quale un tocco diventa trascinamento della camera.
    val touchSlop = LocalViewConfiguration.current.touchSlop

    // Later children draw on top: the scene first, then the touch layer, drop targets, name labels
    // and finally the HUD.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = { c ->
                SurfaceView(c).also { sv ->
                    val gioco = ScenaGioco(c, sv)
                    // Published at once so the tap handler can project touches before any frame
                    // has run.
                    scenaViva = gioco
                    // A single loader serves the player, other actors and buildings. Each object
                    // is destroyed with this same loader.
                    val loader = AssetLoader(
                        gioco.engine,
                        UbershaderProvider(gioco.engine),
                        EntityManager.get(),
                    )
                    // Both may be null, and every later use checks for that.
                    val segnalini = Segnalini.crea(c, gioco.engine)
                    val bersaglio = AnelloBersaglio.crea(c, gioco.engine, gioco.scene)
                    // I .glb letti dagli asset, per nome; vuoto se il file manca.
                    val cacheGlb = mutableMapOf<String, ByteArray>()
                    var attorePg: Attore? = null
                    // Starting at -1 forces a build on the first frame. With vestito still null
                    // and ultimeScintille matching, the check reads trovato == null && s.razza !=
                    // -1, which is true for any non-negative race.
                    var razzaNuda = -1
                    var ultimoPg: ModelloPg? = null
                    var ultimeScintille = true
                    val danni = NumeriDanno.crea(c, gioco.engine, gioco.scene)
                    val scintille = ScintilleColpo.crea(c, gioco.engine, gioco.scene)
                    val polvere = PolvereDeiPassi.crea(c, gioco.engine, gioco.scene)
                    // Last hit counter seen per vid. colpo compares against it to decide whether
                    // to play a hit.
                    val combattimenti = mutableMapOf<Int, Int>()
                    val attori = mutableMapOf<Int, Attore>()
                    // Per ogni vid, la chiave del modello con cui è stato creato l'attore.
                    val firme = mutableMapOf<Int, String>()
                    // Maps a vid to the id of its marker, for entities that have no model.
                    val idSegnalini = mutableMapOf<Int, Int>()
                    var oggettiScena: OggettiScena? = null
                    // An empty map name means nothing is loaded. Resetting it when the feature is
                    // switched off makes switching it back on reload the current map.
                    var mappaOggetti = ""
                    var alberi: Alberi? = null
                    var mappaAlberi = ""
                    // These remember the last applied state, so mostraNebbia and mostraOmbre run
                    // only on a change. A null impostazioni counts as on, because the checks test
                    // != false.
                    var nebbiaOn = true
                    var ombreOn = true
                    // Runs once per frame with the elapsed dt. It centres the camera on the player
                    // at terrain height, then updates every scene object from the snapshot read
                    // once into s.
                    gioco.perFotogramma = { dt ->
                        val s = statoOra
                        val noScintille = impostazioniOra?.scintille == false
                        val noPolvere = impostazioniOra?.polvere == false
                        val nebbia = impostazioniOra?.nebbia != false
                        if (nebbia != nebbiaOn) { nebbiaOn = nebbia; gioco.mostraNebbia(nebbia) }
                        val ombre = impostazioniOra?.ombre != false
                        if (ombre != ombreOn) { ombreOn = ombre; gioco.mostraOmbre(ombre) }
                        val alt = gioco.altezze
                        gioco.centroX = s.x
                        gioco.centroY = s.y
                        gioco.centroAltezza = alt?.quota(s.x, s.y) ?: 0f
                        gioco.ampiezza = ampiezzaOra
                        gioco.azimut = azimutOra
                        gioco.inclinazione = inclinazioneOra
                        gioco.sonda(s.x, s.y)
                        // Edifici e alberi si ricaricano a ogni cambio di mappa.
                        if (impostazioniOra?.edifici == false) {
                            // Switched off: the buildings are torn down and the map name is
                            // cleared.
                            oggettiScena?.distruggi()
                            oggettiScena = null
                            mappaOggetti = ""
                        } else if (s.mappa.isNotEmpty() && s.mappa != mappaOggetti) {
                            // The map name is recorded before building. If DatiOggetti.da returns
                            // null, the loop does not try again every frame, only when the map
                            // changes.
                            mappaOggetti = s.mappa
                            oggettiScena?.distruggi()
                            oggettiScena = DatiOggetti.da(c, s.mappa)?.let {
                                // passo is called each frame until the object reports finito.
                                OggettiScena(c, gioco.engine, gioco.scene, loader, it)
                            }
                        }
                        oggettiScena?.takeUnless { it.finito }?.passo()
                        if (impostazioniOra?.alberi == false) {
                            // Trees follow the same on/off and per-map reload rule as buildings.
                            alberi?.distruggi()
                            alberi = null
                            mappaAlberi = ""
                        } else if (s.mappa.isNotEmpty() && s.mappa != mappaAlberi) {
                            mappaAlberi = s.mappa
                            alberi?.distruggi()
                            alberi = Alberi.crea(c, gioco.engine, gioco.scene, s.mappa)
                        }
                        alberi?.takeUnless { it.finito }?.passo()

                        // Il PG si ricrea quando cambia il modello vestito o l'impostazione delle scintille,
                        // o, senza modello vestito, quando cambia la razza.
                        val trovato = vestito.get()
                        if (trovato !== ultimoPg || ultimeScintille != !noScintille || (trovato == null && s.razza != razzaNuda)) {
                            // Example of the rebuild test. When a dressed model arrives, trovato
                            // !== ultimoPg. When sparks are toggled, ultimeScintille differs.
                            // Without a dressed model, a race change does it. In each case the
                            // three trackers are updated first.
                            razzaNuda = s.razza
                            ultimoPg = trovato
                            ultimeScintille = !noScintille
                            // The old actor leaves the scene before the new one is made, so two
                            // player models never coexist.
                            attorePg?.distruggi(gioco.engine, gioco.scene, loader)
                            attorePg = if (trovato != null) {
                                // Sparks receive the scene only when enabled. If creaVestito
                                // returns null, the player falls back to the plain race model.
                                Attore.creaVestito(c, gioco.engine, loader, trovato,
                                    aspettoOra, if (!noScintille) gioco.scene else null)
                                    ?.altoQuanto(ALTEZZA_PG)?.also { it.aggiungiA(gioco.scene) }
                                    ?: nuovoAttore(cacheGlb, c, gioco, loader, s.razza)
                            } else {
                                nuovoAttore(cacheGlb, c, gioco, loader, s.razza)
                            }
                        }
                        attorePg?.let { avatar ->
                            avatar.x = s.x; avatar.y = s.y
                            // The player stands at centroAltezza, which is the same ground height
                            // the camera is centred on.
                            avatar.altezza = gioco.centroAltezza; avatar.inMovimento = s.inCammino
                            // Plays a swing only when the player's hit counter has grown since the
                            // last frame.
                            colpo(combattimenti, avatar, s.vid, s.mieiColpi)
                            avatar.rotazione = -s.rotazione
                            avatar.aggiorna(gioco.engine, dt, gioco.camera)
                            if (!noPolvere) {
                                // The distance argument is 0 for the player itself. The final flag
                                // is true for players and false for monsters.
                                polvere?.passo(s.vid, s.x, gioco.centroAltezza, s.y, avatar.rotazione, s.inCammino, 0f, true)
                            }
                        }
                        val ancora = HashSet<Int>(s.entita.size)
                        for (visto in s.entita) {
                            ancora.add(visto.vid)
                            if (visto.isPlayer) {
                                // A player gets a dressed model from its race and equipment when
                                // the wardrobe can supply one.
                                val modello = guardaroba.modelloDi(visto.race, visto.partArmor, visto.partWeapon, visto.partHair)
                                // The signature takes the form "<key>:true" for a dressed model
                                // with sparks, or "nudo:<race>" for a plain one. Toggling sparks
                                // changes it too, so those actors are rebuilt.
                                val firma = if (modello != null)
                                    "${guardaroba.chiaveDi(visto.race, visto.partArmor, visto.partWeapon, visto.partHair)}:${!noScintille}"
                                else "nudo:${visto.race}"
                                // Actors are rebuilt only when the signature changes. On other
                                // frames they are just moved.
                                if (firme[visto.vid] != firma) {
                                    attori.remove(visto.vid)?.distruggi(gioco.engine, gioco.scene, loader)
                                    val nuovo = modello?.let {
                                        Attore.creaVestito(c, gioco.engine, loader, it,
                                            guardaroba.aspettoDi(visto.partArmor, visto.partWeapon),
                                            if (!noScintille) gioco.scene else null)
                                    }?.altoQuanto(ALTEZZA_PG)?.also { it.aggiungiA(gioco.scene) }
                                        ?: nuovoAttore(cacheGlb, c, gioco, loader, visto.race)
                                    // A null result stores no actor. The vid then draws nothing
                                    // until its signature changes or it leaves view.
                                    if (nuovo != null) attori[visto.vid] = nuovo
                                    // The signature is stored even when creation returned null. A
                                    // failing model is then not retried every frame; it is retried
                                    // only once the signature changes or the vid leaves view.
                                    firme[visto.vid] = firma
                                }
                                // Each frame sets position, ground height from Altezze (0 when
                                // missing), rotation and walking state, then advances the
                                // animation.
                                attori[visto.vid]?.let { a ->
                                    a.x = visto.x; a.y = visto.y
                                    a.altezza = alt?.quota(visto.x, visto.y) ?: 0f
                                    a.rotazione = -visto.rotation
                                    a.inMovimento = visto.isMoving
                                    colpo(combattimenti, a, visto.vid, visto.colpi)
                                    a.aggiorna(gioco.engine, dt, gioco.camera)
                                    if (!noPolvere) {
                                        // The distance from the player is passed on to the dust
                                        // system.
                                        polvere?.passo(visto.vid, visto.x, a.altezza, visto.y, a.rotazione, visto.isMoving, Math.hypot((visto.x - s.x).toDouble(), (visto.y - s.y).toDouble()).toFloat(), true)
                                    }
                                }
                            } else {
                                // A monster with a known body gets a 3D model. Otherwise it is
                                // shown as a coloured marker.
                                val corpo = guardaroba.mostroDi(visto.race)
                                val firma = if (corpo != null) "mob:${visto.race}" else "segno"
                                // A signature is written only when a body exists. A vid shown with
                                // a marker therefore has no entry in firme, and its marker is
                                // removed by the separate loop at the end.
                                if (corpo != null && firme[visto.vid] != firma) {
                                    attori.remove(visto.vid)?.distruggi(gioco.engine, gioco.scene, loader)
                                    Attore.creaMostro(gioco.engine, loader, corpo)?.also {
                                        it.aggiungiA(gioco.scene)
                                        attori[visto.vid] = it
                                    }
                                    // The signature is stored even when creaMostro returns null.
                                    // In that case no actor exists, and the marker removed below
                                    // is recreated by the else branch in the same frame.
                                    firme[visto.vid] = firma
                                    // Il corpo prende il posto del segnalino.
                                    if (segnalini != null) {
                                        idSegnalini.remove(visto.vid)?.let { segnalini.distruggi(gioco.engine, gioco.scene, it) }
                                    }
                                }
                                val m = attori[visto.vid]
                                if (m != null) {
                                    m.x = visto.x; m.y = visto.y
                                    m.altezza = alt?.quota(visto.x, visto.y) ?: 0f
                                    m.rotazione = -visto.rotation
                                    m.inMovimento = visto.isMoving
                                    colpo(combattimenti, m, visto.vid, visto.colpi)
                                    // cadi is called on every frame while the entity is dead.
                                    if (visto.isDead) m.cadi()
                                    m.aggiorna(gioco.engine, dt, gioco.camera)
                                    if (!noPolvere) {
                                        polvere?.passo(visto.vid, visto.x, m.altezza, visto.y, m.rotazione, visto.isMoving, Math.hypot((visto.x - s.x).toDouble(), (visto.y - s.y).toDouble()).toFloat(), false)
                                    }
                                } else if (segnalini != null) {
                                    // NPCs and monsters get different marker colours.
                                    val colore = if (visto.isNpc) Segnalini.COLORE_NPC
                                    else Segnalini.COLORE_MOSTRO
                                    // Un segnalino per entità senza modello.
                                    val segnaloId = idSegnalini.getOrPut(visto.vid) {
                                        segnalini.crea(gioco.engine, gioco.scene, colore)
                                    }
                                    // The marker floats ALTEZZA_SEGNALINO (90) above the ground,
                                    // with radius RAGGIO_SEGNALINO (55).
                                    segnalini.posiziona(gioco.engine, segnaloId,
                                        visto.x, visto.y,
                                        ALTEZZA_SEGNALINO + (alt?.quota(visto.x, visto.y) ?: 0f),
                                        RAGGIO_SEGNALINO)
                                }
                            }
                        }
                        if (bersaglio != null) {
                            // A target of 0 means none. A target that is not in stato.entita hides
                            // the ring as well.
                            val o = if (s.bersaglio != 0) s.entita.firstOrNull { it.vid == s.bersaglio } else null
                            if (o != null) {
                                bersaglio.posiziona(o.x, o.y, alt?.quota(o.x, o.y) ?: 0f, dt)
                            } else bersaglio.nascondi()
                        }
                        // I numeri dei colpi: solo su PG (subito) e bersaglio (inflitto).
                        if (danni != null) {
                            for (d in datiDannoOra()) {
                                // Entries on the player are SUBITO, entries on the current target
                                // are INFLITTO, and all others are skipped. If the target equals
                                // the player's vid, SUBITO wins because it is checked first.
                                val tipo = when (d.vid) {
                                    s.vid -> NumeriDanno.Tipo.SUBITO
                                    s.bersaglio -> NumeriDanno.Tipo.INFLITTO
                                    else -> null
                                } ?: continue
                                // The player's own position comes from s. Other positions are
                                // looked up in entita, and an entry for a vid that is not present
                                // is skipped.
                                val pos = (if (d.vid != s.vid) s.entita.firstOrNull { it.vid == d.vid }?.let { floatArrayOf(it.x, it.y) } else floatArrayOf(s.x, s.y))
                                    ?: continue
                                val piede = alt?.quota(pos[0], pos[1]) ?: 0f
                                // The number appears ALTEZZA_PG (170) above the victim's foot.
                                danni.mostra(d.valore, tipo, d.flag,
                                    pos[0], piede + ALTEZZA_PG, pos[1], gioco.camera)
                                // Schivate e parate non fanno scintille né reazioni.
                                if (d.flag and (FLAG_SCHIVATA or FLAG_PARATA) == 0) {
                                    // For inflicted hits the sparks also get the player's
                                    // position, and the victim actor plays its hit reaction. The
                                    // argument to incassa is true only when the victim is the
                                    // player.
                                    val inflitto = tipo == NumeriDanno.Tipo.INFLITTO
                                    scintille?.colpo(pos[0], piede, pos[1],
                                        if (inflitto) s.x else null,
                                        if (inflitto) s.y else null)
                                    (if (d.vid == s.vid) attorePg else attori[d.vid])?.incassa(d.vid == s.vid)
                                }
                            }
                            // Advances the numbers already on screen.
                            danni.aggiorna(dt, gioco.camera)
                        }
                        scintille?.aggiorna(dt, gioco.camera)
                        polvere?.aggiorna(dt, gioco.camera)
                        polvere?.tieni(ancora + s.vid)
                        // Chi non è più in vista esce anche dalla scena. Ogni attore ha la sua
                        // firma, quindi le firme coprono anche i vid senza attore.
                        for (vid in firme.keys.filter { it !in ancora }) {
                            // Destroys actors that left view and forgets their signature and hit
                            // counter. The next time the vid appears, it is built fresh and its
                            // first counter plays no swing.
                            attori.remove(vid)?.distruggi(gioco.engine, gioco.scene, loader)
                            firme.remove(vid); combattimenti.remove(vid)
                        }
                        if (segnalini != null) {
                            // Markers need their own pass, because a vid shown with a marker has
                            // no signature.
                            for (vid in idSegnalini.keys.filter { it !in ancora }) {
                                idSegnalini.remove(vid)?.let { segnalini.distruggi(gioco.engine, gioco.scene, it) }
                            }
                        }
                    }
                    // A single 16-float buffer is reused on every call to receive the view matrix.
                    val vista = FloatArray(16)
                    // Gives the tree leaves the current view matrix. It then rebuilds the screen
                    // positions of name labels and drop targets, which the Compose overlays read.
                    gioco.dopoLaCamera = {
                        alberi?.let {
                            gioco.camera.getViewMatrix(vista)
                            it.orientaFoglie(vista)
                        }
                        val s = statoOra
                        val imp = impostazioniOra
                        if (imp != null && !imp.nomi) {
                            // Writes only when the list is not already empty, so switching names
                            // off does not write state every frame.
                            if (etichette.value.isNotEmpty()) etichette.value = emptyList()
                        } else {
                            // With no settings, karma colouring is on.
                            val karma = imp?.karma ?: true
                            val alt = gioco.altezze
                            // The extra slot of capacity is for the player's own label.
                            val nuove = ArrayList<Etichetta>(s.entita.size + 1)
                            for (visto in s.entita) {
                                // Nameless entities get no label.
                                if (visto.name.isEmpty()) continue
                                aggiungi(alt, gioco, nuove, visto.x, visto.y, visto.level, visto.name, visto.gilda, coloreKarma(visto.alignment, karma))
                            }
                            if (s.nomePg.isNotEmpty()) {
                                // The player's own label has no guild and uses COLORE_IO.
                                aggiungi(alt, gioco, nuove, s.x, s.y, s.livello, s.nomePg, "", COLORE_IO)
                            }
                            // A new list is assigned every frame, so NomiInScena sees every move.
                            etichette.value = nuove
                        }
                        if (trascinamentoOra?.presa != null) {
                            val alt = gioco.altezze
                            val posti = ArrayList<BersaglioScena>(s.entita.size)
                            for (visto in s.entita) {
                                if (visto.isMonster) continue
                                val piede = alt?.quota(visto.x, visto.y) ?: 0f
                                // Entities that puntoSuSchermo cannot place are left out.
                                val p = gioco.puntoSuSchermo(visto.x, piede + 85f, visto.y) ?: continue
                                posti.add(BersaglioScena(visto.vid, p[0], p[1], visto.isNpc))
                            }
                            bersagli.value = posti
                        } else if (bersagli.value.isNotEmpty()) { bersagli.value = emptyList() }
                    }
                    // Started only after both callbacks are installed, so the first frame already
                    // runs them.
                    gioco.avvia()
                    // The tag carries the scene to update and onRelease, which receive only the
                    // view.
                    sv.tag = gioco
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { sv ->
                (sv.tag as? ScenaGioco)?.distruggi()
                sv.tag = null
                scenaViva = null
            },
            // Il terreno si ricostruisce solo quando cambia la griglia.
            update = { sv ->
                val gioco = sv.tag as? ScenaGioco
                if (gioco != null && grid != null && grid !== gridMostrata) {
                    // Recorded before building, so each grid instance builds terrain once.
                    gridMostrata = grid
                    gioco.mostraTerreno(Terreno.da(sv.context, gioco.engine, grid), grid.mapName)
                }
            },
        )

        // Overlay tocco sopra al SurfaceView: trascinare gira la camera, due dita la
        // avvicinano, un tocco fermo raccoglie, bersaglia o cammina.
        Box(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // Each gesture runs from the first finger down until every finger is up.
                awaitEachGesture {
                    // requireUnconsumed = false makes the gesture start even when a child has
                    // already consumed the down event.
                    val giu = awaitFirstDown(requireUnconsumed = false)
                    var trascinato = false
                    var spostamento = Offset.Zero
                    do {
                        val evento = awaitPointerEvent()
                        val premuti = evento.changes.filter { it.pressed }
                        // Two fingers always count as a drag, so lifting them never fires a tap.
                        // Example: fingers spreading to twice their distance give zoom 2, and 1200
                        // becomes 600.
                        if (premuti.size >= 2) {
                            trascinato = true
                            val zoom = evento.calculateZoom()
                            // A zoom of 0 is skipped, which keeps the division safe.
                            if (zoom > 0f) ampiezza = (ampiezza / zoom).coerceIn(AMPIEZZA_MINIMA, AMPIEZZA_MASSIMA)
                        } else if (premuti.size == 1) {
                            val delta = premuti[0].positionChange()
                            spostamento += delta
                            // Movement sums from the first down. Once it passes touchSlop, the
                            // gesture stays a drag and every later delta is applied.
                            if (!trascinato && spostamento.getDistance() > touchSlop) trascinato = true
                            if (trascinato) {
                                // Example: 100 px horizontally turns the camera by 50 degrees.
                                // Vertical movement changes the tilt within the scene limits.
                                azimut += delta.x * GRADI_PER_PIXEL
                                inclinazione = (inclinazione + delta.y * GRADI_PER_PIXEL).coerceIn(ScenaGioco.INCLINAZIONE_MINIMA, ScenaGioco.INCLINAZIONE_MASSIMA)
                            }
                        }
                        // Events are consumed only after the gesture has become a drag.
                        if (trascinato) evento.changes.forEach { it.consume() }
                    } while (evento.changes.any { it.pressed })
                    if (!trascinato) {
                        // A tap is resolved at the down position, not where the finger lifted.
                        // Items beat entities, and an empty spot sends the walk point.
                        val presa = pickPiuVicino(scenaViva, statoOra, giu.position)
                        when {
                            presa == null -> mandaA(scenaViva, giu.position, toccoOra)
                            presa.oggetto -> raccogliOra(presa.vid)
                            else -> bersagliaOra(presa.vid)
                        }
                    }
                }
            },
        )

        // The full-screen ground target is added first. The per-character squares come after it,
        // so they lie on top and win where they overlap.
        trascinamento?.let { tr ->
            Box(Modifier.fillMaxSize().bersaglioRilascio(TipoBersaglio.TERRENO, stato = tr))
            // Un quadrato di 140 px centrato su ciascun personaggio.
            val lato = with(LocalDensity.current) { 140f.toDp() }
            for (bers in bersagli.value) {
                Box(
                    Modifier
                        .offset { IntOffset((bers.x - 70f).roundToInt(), (bers.y - 70f).roundToInt()) }
                        .size(lato)
                        .bersaglioRilascio(
                            if (bers.npc) TipoBersaglio.NPC
                            else TipoBersaglio.GIOCATORE, stato = tr, dato = bers.vid),
                )
            }
        }

        NomiInScena(etichette.value)

        // Only the flag set to true turns diagnostics on; a null impostazioni leaves them off.
        val diagnostica = impostazioni?.diagnostica == true

        HudGioco(stato, onEsci, onCambiaVista,
        "Mappa",
        onInventario,
        onOpzioni,
        onPersonaggio,
        diagnostica)
    }
}

/**
 * Pick radius in screen pixels. Only candidates strictly closer than this are taken.
 */
private const val RAGGIO_PICK_PX = 70f
/**
 * Colour of the player's own name label.
 */
private const val COLORE_IO = -0x913901

/**
 * Labels sit 180 above the ground, which is 10 above the 170-unit character height.
 */
private const val ALTEZZA_ETICHETTA = 180f
private const val ALTEZZA_SEGNALINO = 90f
private const val RAGGIO_SEGNALINO = 55f

/**
 * Projects a head-height point and appends a label. A point that cannot be projected adds nothing.
 * A level of 0 or less shows an empty level text.
 */
private fun aggiungi(altezze: Altezze?, gioco: ScenaGioco, dest: ArrayList<Etichetta>,
    x: Float, y: Float, livello: Int, nome: String, gilda: String, colore: Int,
) {
    val xy = gioco.puntoSuSchermo(x, (altezze?.quota(x, y) ?: 0f) + ALTEZZA_ETICHETTA, y) ?: return
    dest.add(Etichetta(xy[0], xy[1],
        livello.takeIf { it > 0 }?.let { "Lv $it" } ?: "", nome, gilda, colore))
}

// Bit del flag di Danno.
private const val FLAG_SCHIVATA = 1 shl 2

/**
 * Bits 2 and 3 have the values 4 and 8, so the combined mask is 12.
 */
private const val FLAG_PARATA = 1 shl 3

// Limiti della distanza della camera e sensibilità della rotazione.
private const val AMPIEZZA_MINIMA = 600f
/**
 * The zoom range the gesture clamps to.
 */
private const val AMPIEZZA_MASSIMA = 9000f
/**
 * Camera rotation per pixel of drag.
 */
private const val GRADI_PER_PIXEL = 0.5f

// Il contatore dei colpi per vid: se cresce, l'attore anima il colpo.
private fun colpo(
    precedenti: MutableMap<Int, Int>,
    avatar: Attore,
    vid: Int,
    mieiColpi: Int,
) {
    // put returns the previous count. On the first sighting it just records the count. Example:
    // going from 3 to 4 plays colpisci, 4 to 4 does nothing, and 4 to 2 does nothing either.
    val visto = precedenti.put(vid, mieiColpi) ?: return
    if (mieiColpi > visto) avatar.colpisci()
}

// I byte di un asset, letti una volta sola; null se il file manca o è vuoto.
private fun bytesDi(cache: MutableMap<String, ByteArray>, ctx: Context, nome: String): ByteArray? {
    // Any read failure caches an empty array. The file is then not opened again, and the caller
    // gets null.
    val bytes = cache.getOrPut(nome) {
        try {
            ctx.assets.open(nome).use { it.readBytes() }
        } catch (e: Exception) {
            ByteArray(0)
        }
    }
    return bytes.takeIf { it.isNotEmpty() }
}

// Un attore senza vestiti, dal modello della razza.
private fun nuovoAttore(cache: MutableMap<String, ByteArray>, ctx: Context, gioco: ScenaGioco, loader: AssetLoader, razza: Int): Attore? {
    // A race whose file is missing yields null, and the caller then has no actor.
    val bytes = bytesDi(cache, ctx, Attore.glbDiRazza(razza)) ?: return null
    return Attore.crea(gioco.engine, loader, bytes)?.altoQuanto(ALTEZZA_PG)?.also { it.aggiungiA(gioco.scene) }
}

/**
 * Turns a screen point into world coordinates. It reports nothing when there is no scene or
 * puntoNelMondo returns null.
 */
internal fun mandaA(scena: ScenaGioco?, p: Offset, onTocco: (Float, Float) -> Unit) {
    val xy = scena?.puntoNelMondo(p.x, p.y) ?: return
    onTocco(xy[0], xy[1])
}

// Il più vicino al tocco entro RAGGIO_PICK_PX: prima gli oggetti a terra, poi le entità.
internal fun pickPiuVicino(scena: ScenaGioco?, stato: StatoGioco, p: Offset): Presa? {
    // The helper schermo lifts each point above its terrain height before projecting it: 10 for
    // items and 85 for entities.
    if (scena == null) return null
    val altezze = scena.altezze
    fun schermo(x: Float, y: Float, su: Float): Offset? {
        val xy = scena.puntoSuSchermo(x, (altezze?.quota(x, y) ?: 0f) + su, y) ?: return null
        return Offset(xy[0], xy[1])
    }
    // The best distance starts at the radius, so anything at 70 px or more is ignored.
    var migliore = RAGGIO_PICK_PX
    var presa: Presa? = null
    for (item in stato.oggetti) {
        val o = schermo(item.x, item.y, 10f) ?: continue
        val d = (o - p).getDistance()
        if (d < migliore) {
            presa = Presa(item.vid, true)
            migliore = d
        }
    }
    // Any item in range wins even over a closer entity. Example: an item at 60 px beats an entity
    // at 5 px.
    if (presa != null) return presa
    for (visto in stato.entita) {
        val o = schermo(visto.x, visto.y, 85f) ?: continue
        val d = (o - p).getDistance()
        if (d < migliore) {
            presa = Presa(visto.vid, false)
            migliore = d
        }
    }
    return presa
}

/**
 * Gesti sulla scena 3D: un dito oltre la soglia ruota l'azimut, due dita cambiano
 * ampiezza e inclinazione. Un tocco fermo e non consumato raccoglie l'oggetto o
 * bersaglia ciò che è sotto il dito, altrimenti passa il punto a mandaA.
 */
internal suspend fun AwaitPointerEventScope.gioco3DScreenGesture(
    soglia: Float,
    ampiezza: MutableFloatState,
    inclinazione: MutableFloatState,
    azimut: MutableFloatState,
    statoOra: State<StatoGioco>,
    scenaViva: MutableState<ScenaGioco>,
    toccoOra: State<(Float, Float) -> Unit>,
    raccogliOra: State<(Int) -> Unit>,
    bersagliaOra: State<(Int) -> Unit>,
) {
    val radice = awaitFirstDown(requireUnconsumed = false)
    // A down that was already consumed can still turn the camera, but it never produces a tap.
    var preso = radice.isConsumed
    var dist = 0f
    var moto = 0f
    var passi = false
    // Events are read in the Main pass, and the loop ends on the first event with no finger
    // pressed.
    var evento = awaitPointerEvent(PointerEventPass.Main)
    while (true) {
        // A consumption by anyone at any time in the gesture cancels the tap.
        if (evento.changes.any { event -> event.isConsumed }) {
            preso = true
        }
        val vivi = evento.changes.filter { c -> c.pressed }
        if (vivi.isEmpty()) break
        // Pinch: the camera distance divides by the ratio of the new finger spread to the old one.
        // Example: 200 to 250 px gives 1.25, and 1200 becomes 960. On the first two-finger event
        // dist is 0, so nothing zooms.
        if (vivi.size >= 2) {
            val d0 = (vivi[0].position - vivi[1].position).getDistance()
            // The vertical movement of the two fingers' midpoint changes the tilt by
            // GRADI_PER_PIXEL degrees per pixel.
            val m0 = (vivi[0].position.y + vivi[1].position.y) / 2f
            val m1 = (vivi[0].previousPosition.y + vivi[1].previousPosition.y) / 2f
            if (dist > 0f && d0 > 0f) {
                ampiezza.floatValue = (ampiezza.floatValue / (d0 / dist)).coerceIn(AMPIEZZA_MINIMA, AMPIEZZA_MASSIMA)
            }
            if (abs(m0 - m1) > 0f) inclinazione.floatValue = (inclinazione.floatValue + (m0 - m1) * GRADI_PER_PIXEL).coerceIn(ScenaGioco.INCLINAZIONE_MINIMA, ScenaGioco.INCLINAZIONE_MASSIMA)
            vivi.forEach { change -> change.consume() }
            dist = d0
            // After any pinch the gesture can neither rotate with one finger nor tap.
            passi = true
        } else {
            val c = vivi[0]
            val dx = c.position.x - c.previousPosition.x
            val dy = c.position.y - c.previousPosition.y
            // Travel is summed as |dx| + |dy| over the whole gesture. Rotation starts only once
            // that sum exceeds soglia.
            moto = moto + (abs(dx) + abs(dy))
            if (!passi && moto > soglia) {
                // Horizontal drag lowers the azimuth as x grows, 0.5 degrees per pixel.
                azimut.floatValue = azimut.floatValue - dx * GRADI_PER_PIXEL
                if (c.positionChanged()) c.consume()
            }
            // Reset so that a new pinch starts its spread ratio from the next two-finger event.
            dist = 0f
        }
        evento = awaitPointerEvent(PointerEventPass.Main)
    }
    // A tap requires no pinch, travel within soglia and no consumption. It is then resolved at the
    // first down position.
    if (!passi && moto <= soglia && !preso) {
        val gioco = statoOra.value
        val scena = scenaViva.value
        val colpito = pickPiuVicino(scena, gioco, radice.position)
        if (colpito == null) {
            mandaA(scena, radice.position, toccoOra.value)
        } else if (colpito.oggetto) {
            raccogliOra.value.invoke(colpito.vid)
        } else {
            bersagliaOra.value.invoke(colpito.vid)
        }
    }
}
