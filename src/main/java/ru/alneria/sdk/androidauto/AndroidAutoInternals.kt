/*
 * Builds a map for a car screen and drives its lifetime through a MapContainer that holds the map,
 * its renderer and its surface provider. createAndInitMap starts asynchronous map creation from
 * the options and the surface's dpi and size, then on success wraps the map in a container through
 * initMap and hands it to the callback. Later calls work on that container: setMapSurface and
 * destroyMapSurface replace or drop the surface, the visibility functions switch the surface
 * provider and the map state together, and destroyMap hides the map before closing everything.
 * scaleMap and scrollMap each send a begin event, one gesture event and an end event.
 */
package ru.alneria.sdk.androidauto

import android.os.SystemClock
import androidx.car.app.SurfaceContainer
import kotlin.math.ln
import ru.alneria.sdk.Context
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.createDefaultSource
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.DeviceDensity
import ru.alneria.sdk.map.DevicePpi
import ru.alneria.sdk.map.DirectMapControlBeginEvent
import ru.alneria.sdk.map.DirectMapControlEndEvent
import ru.alneria.sdk.map.DirectMapScalingEvent
import ru.alneria.sdk.map.DirectMapShiftEvent
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapBuilder
import ru.alneria.sdk.map.MapOptions
import ru.alneria.sdk.map.MapRenderer
import ru.alneria.sdk.map.MapSurfaceProvider
import ru.alneria.sdk.map.MapTheme
import ru.alneria.sdk.map.MapVisibilityState
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.map.ScreenShift

/**
 * Базовая плотность экрана (mdpi).
 */
private const val MDPI_DENSITY = 160

/**
 * The future itself is returned as the closeable handle; initMap runs only in the success branch,
 * and a failure's exception goes to errorCallback as is.
 */
internal fun createAndInitMap(
    sdkContext: Context,
    mapOptions: MapOptions,
    surfaceContainer: SurfaceContainer,
    resultCallback: (MapContainer) -> Unit,
    errorCallback: (Exception) -> Unit
): AutoCloseable {
    val future = createMap(
        sdkContext,
        mapOptions,
        DevicePpi(surfaceContainer.dpi.toFloat()),
        ScreenSize(surfaceContainer.width, surfaceContainer.height)
    )
    future.onComplete(
        { resultCallback(initMap(it, mapOptions, surfaceContainer)) },
        { errorCallback(it) })
    return future
}

internal fun createMap(
    sdkContext: Context,
    mapOptions: MapOptions,
    devicePpi: DevicePpi,
    screenSize: ScreenSize
): Future<Map> {
    val mapBuilder = MapBuilder()
    with(mapBuilder) {
        // A null theme falls back to the default theme, and the theme is passed as its name in a
        // string attribute.
        setAttribute("theme", AttributeValue((mapOptions.mapTheme ?: MapTheme.defaultTheme).name))
        // Only a null source list is replaced by one default source; an empty list adds no sources
        // at all.
        for (source in (mapOptions.sources ?: listOf(sdkContext.createDefaultSource()))) {
            addSource(source)
        }
        setSize(screenSize)
        // Density is the ppi divided by the mdpi base of 160, so 320 dpi gives 2.0 and 240 dpi
        // gives 1.5.
        setDevicePpi(
            devicePpi,
            DeviceDensity((devicePpi.value / MDPI_DENSITY).toFloat()),
        )
        setPosition(mapOptions.position)
        setAttributes(mapOptions.mapAttributes)
        mapOptions.styleFile?.let { setStyle(sdkContext, it) }
        mapOptions.fontIconSizeMultiplier?.let { setFontIconSizeMultiplier(it.toFloat()) }
        mapOptions.graphicsPreset?.let { setGraphicsPreset(it) }
    }
    return mapBuilder.createMap(sdkContext)
}

/**
 * Полное уничтожение MapContainer.
 */
internal fun destroyMap(mapContainer: MapContainer) {
    // Hiding comes first so the provider is inactive and the map marked hidden before the
    // renderer, the surface provider and then the map are closed.
    setMapHidden(mapContainer)
    mapContainer.renderer.run { close() }
    mapContainer.surfaceProvider.run { close() }
    mapContainer.map.close()
}

/**
 * Уничтожение только поверхности.
 */
internal fun destroyMapSurface(mapContainer: MapContainer) {
    mapContainer.surfaceProvider.destroySurface()
}

/**
 * Инициализация map, которую можно использовать для отрисовки. Поверхность передается в неё извне, и она может быть и создана, и уничтожена.
 */
internal fun initMap(
    map: Map,
    mapOptions: MapOptions,
    surfaceContainer: SurfaceContainer
): MapContainer {
    // The frame rate caps are set on the renderer before the surface is attached, using both the
    // normal and power-saving limits from the options.
    val renderer = MapRenderer.create(map).apply {
        setMaxFps(mapOptions.maxFps, mapOptions.powerSavingMaxFps)
    }
    val surfaceProvider = MapSurfaceProvider.get(map).apply {
        setSurface(
            surfaceContainer.surface,
            ScreenSize(surfaceContainer.width, surfaceContainer.height)
        )
    }
    return MapContainer(map, renderer, surfaceProvider)
}

/**
 * Зум карты в определенную точку.
 */
internal fun scaleMap(map: Map, focusX: Float, focusY: Float, scaleFactor: Float) {
    // The scaling and end events share this one timestamp, and the begin event carries none.
    val eventTime = Duration(SystemClock.elapsedRealtime())
    map.processEvent(DirectMapControlBeginEvent())
    // scaleFactor is converted to zoom levels: 2.0 gives +1 and 0.5 gives -1. It
    // must be positive, because 0 gives negative infinity and a negative value gives NaN.
    map.processEvent(
        DirectMapScalingEvent(
            deltaZoom = scaleFactor.toDouble().log2().toFloat(),
            time = eventTime,
            anchor = ScreenPoint(focusX, focusY)
        )
    )
    map.processEvent(DirectMapControlEndEvent(time = eventTime))
}

/**
 * Смещение карты на указанное расстояние.
 */
internal fun scrollMap(map: Map, dx: Float, dy: Float) {
    val eventTime = Duration(SystemClock.elapsedRealtime())
    map.processEvent(DirectMapControlBeginEvent())
    // The shift is negated, so dx = 10 becomes a ScreenShift of -10; the previous point is always
    // fixed at (0.5, 0.5).
    map.processEvent(
        DirectMapShiftEvent(
            deltaScreenPoint = ScreenShift(-dx, -dy),
            prevScreenPoint = ScreenPoint(0.5f, 0.5f),
            time = eventTime
        )
    )
    map.processEvent(DirectMapControlEndEvent(time = eventTime))
}

/**
 * Скрыть карту.
 */
internal fun setMapHidden(mapContainer: MapContainer) {
    updateMapVisibility(mapContainer, false)
}

/**
 * Обновить поверхность для MapContainer.
 */
internal fun setMapSurface(mapContainer: MapContainer, surfaceContainer: SurfaceContainer) {
    mapContainer.surfaceProvider.setSurface(
        surfaceContainer.surface,
        ScreenSize(surfaceContainer.width, surfaceContainer.height)
    )
}

/**
 * Отобразить карту.
 */
internal fun setMapVisible(mapContainer: MapContainer) {
    updateMapVisibility(mapContainer, true)
}

/**
 * Установить состояние видимости для карты.
 */
internal fun updateMapVisibility(mapContainer: MapContainer, visible: Boolean) {
    // The surface provider is switched before the map's visibility state, and both take the same
    // flag.
    mapContainer.surfaceProvider.setActive(visible)
    mapContainer.map.setMapVisibilityState(if (visible) MapVisibilityState.VISIBLE else MapVisibilityState.HIDDEN)
}

/**
 * Base-2 logarithm from natural logarithms, so 8.0 gives 3.0 and 1.0 gives 0.0.
 */
private fun Double.log2(): Double = ln(this) / ln(2.0)
