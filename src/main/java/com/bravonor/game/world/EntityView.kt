package com.bravonor.game.world

/** Snapshot a valori di un'entità. */
data class EntityView(
    val vid: Int,
    val name: String,
    val race: Int,
    val level: Int,
    val x: Float,
    val y: Float,
    val rotation: Float,
    val isMoving: Boolean,
    val isPlayer: Boolean,
    val isNpc: Boolean,
    val isMonster: Boolean,
    val partArmor: Int = 0,
    val partWeapon: Int = 0,
    val partHair: Int = 0,
    val alignment: Int = 0,
    val gilda: String = "",
    val isDead: Boolean = false,
    val colpi: Int = 0,
)
