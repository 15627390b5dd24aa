/*
 * Data class holding two non-null integers, livello and hp, without defaults.
 */
package com.bravonor.app.api

data class Cavallo(
    val livello: Int,
    val hp: Int
)
