/*
 * Pairs one Account with a list of SezioneServer entries as one value.
 */
package com.bravonor.app.api

data class WhoAmI(
    val account: Account,
    val server: List<SezioneServer>
)
