// Stand-in for the map builder and map options of the map SDK (package ru.alneria.sdk.map): the
// builder records what it is given and hands it to the map it creates.
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.ScreenSize

class Source(val context: Context)

data class CameraPosition(val latitude: Double, val longitude: Double, val zoom: Float)

enum class MapTheme {
    LIGHT, DARK;

    companion object {
        val defaultTheme = LIGHT
    }
}

class MapOptions {
    var mapTheme: MapTheme? = null
    var sources: List<Source>? = null
    var position: CameraPosition? = null
    var mapAttributes: kotlin.collections.Map<String, AttributeValue> = emptyMap()
    var styleFile: String? = null
    var fontIconSizeMultiplier: Double? = null
    var graphicsPreset: String? = null
    var maxFps: Int? = null
    var powerSavingMaxFps: Int? = null
}

class MapBuilder {
    private val attributes = mutableMapOf<String, AttributeValue>()
    private val sources = mutableListOf<Source>()
    private val settings = mutableMapOf<String, Any?>()

    fun setAttribute(name: String, value: AttributeValue) {
        attributes[name] = value
    }

    fun setAttributes(values: kotlin.collections.Map<String, AttributeValue>) {
        attributes += values
    }

    fun addSource(source: Source) {
        sources += source
    }

    fun setSize(size: ScreenSize) {
        settings["size"] = size
    }

    fun setDevicePpi(ppi: DevicePpi, density: DeviceDensity) {
        settings["ppi"] = ppi
        settings["density"] = density
    }

    fun setPosition(position: CameraPosition?) {
        settings["position"] = position
    }

    fun setStyle(context: Context, styleFile: String) {
        settings["style"] = styleFile
    }

    fun setFontIconSizeMultiplier(multiplier: Float) {
        settings["fontIconSizeMultiplier"] = multiplier
    }

    fun setGraphicsPreset(preset: String) {
        settings["graphicsPreset"] = preset
    }

    /**
     * The map is made on the main thread once the caller asks for the result.
     */
    fun createMap(context: Context): Future<Map> {
        val attributes = attributes.toMutableMap()
        val sources = sources.toList()
        val settings = settings.toMap()
        return Future { Map(context, attributes, sources, settings) }
    }
}
