package com.bravonor.app.game3d
