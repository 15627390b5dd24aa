/*
 * Defines five outcome constants, OK plus four other distinct results.
 */
package com.bravonor.game.world

enum class EsitoNegozio { OK, SOLDI, ESAURITO, BORSA_PIENA, POSIZIONE }
