// Stand-in for the map renderer and the map surface provider of the map SDK (package
// ru.alneria.sdk.map): they draw nothing and keep what they are given.
package ru.alneria.sdk.map

import android.view.Surface
import ru.alneria.sdk.ScreenSize

class MapRenderer private constructor(val map: Map) : AutoCloseable {
    var maxFps: Int? = null
        private set
    var powerSavingMaxFps: Int? = null
        private set
    var isClosed = false
        private set

    fun setMaxFps(maxFps: Int?, powerSavingMaxFps: Int?) {
        this.maxFps = maxFps
        this.powerSavingMaxFps = powerSavingMaxFps
    }

    override fun close() {
        isClosed = true
    }

    companion object {
        fun create(map: Map) = MapRenderer(map)
    }
}

class MapSurfaceProvider internal constructor(val map: Map) : AutoCloseable {
    var surface: Surface? = null
        private set
    var surfaceSize: ScreenSize? = null
        private set
    var isActive = false
        private set
    var isClosed = false
        private set

    fun setSurface(surface: Surface?, size: ScreenSize) {
        this.surface = surface
        surfaceSize = size
    }

    fun setActive(active: Boolean) {
        isActive = active
    }

    fun destroySurface() {
        surface = null
        surfaceSize = null
    }

    override fun close() {
        destroySurface()
        isClosed = true
    }

    companion object {
        /** Each map has one surface provider. */
        fun get(map: Map) = map.surfaceProvider
    }
}
