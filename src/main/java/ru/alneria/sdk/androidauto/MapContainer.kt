/*
 * Groups a map with its renderer and surface provider. Each member function passes this container
 * to a same-named function that takes it, so callers write container.destroyMap() instead of
 * passing the container themselves.
 */
package ru.alneria.sdk.androidauto

import androidx.car.app.SurfaceContainer
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider

/**
 * Карта вместе с её рендерером и поставщиком поверхности.
 */
internal class MapContainer(val map: Map, val renderer: MapRenderer, val surfaceProvider: MapSurfaceProvider) {
    fun setMapVisible() = setMapVisible(this)
    fun setMapHidden() = setMapHidden(this)
    fun setMapSurface(surfaceContainer: SurfaceContainer) = setMapSurface(this, surfaceContainer)
    fun destroyMapSurface() = destroyMapSurface(this)
    fun destroyMap() = destroyMap(this)
}
