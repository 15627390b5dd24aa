package com.bravonor.app.game3d

// 한 방출기(에미터)의 설정.
data class EmitterSpec(
    // 최대 개수.
    val maxCount: Int,
    // 주기.
    val cycle: Float,
    // 반복 재생 여부.
    val loop: Boolean,
    // 방출 형태.
    val shape: Int,
    val advanced: Int,
    // 가장자리(표면)에서 방출 여부.
    val fromEdge: Boolean,
    // 상자 크기.
    val boxSize: List<Float>,
    // 방향 퍼짐.
    val dirSpread: List<Float>,
    // 반경.
    val radius: Float,
    // 웨이포인트 목록.
    val waypoints: List<List<Float>>,
    // 부착 여부.
    val attach: Boolean,
    // 입자 늘림 여부.
    val stretch: Boolean,
    // 입자 크기를 정사각형으로.
    val squared: Boolean,
    // 시작 회전 랜덤.
    val rotRand: List<Float>,
    // 회전 속도.
    val rotSpeed: Float,
    // 텍스처.
    val tex: String,
    // 주기 기준 곡선 → 노드
    val cycleCurves: Map<String, List<List<Float>>>,
    // 수명 기준 곡선 → 노드
    val lifeCurves: Map<String, List<List<Float>>>,
)
