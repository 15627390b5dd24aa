package com.bravonor.app.game3d

// 한 FX: 방출기 목록.
data class FxSpec(
    val emitters: List<EmitterSpec>,
)
