/*
 * Four phases, declared as FERMO, CONNESSIONE, IN_GIOCO, ERRORE.
 */
package com.bravonor.app.game

enum class Fase { FERMO, CONNESSIONE, IN_GIOCO, ERRORE }
