// Stand-in for the map of the map SDK (package ru.alneria.sdk.map): it draws nothing, it keeps what it
// is given (events, attributes, visibility) so a run can read it back, and its channels give their
// current value to each new connection.
package ru.alneria.sdk.map

import ru.alneria.sdk.Context
import ru.alneria.sdk.Duration
import ru.alneria.sdk.ScreenSize

class Map internal constructor(
    val context: Context,
    val attributes: MutableMap<String, AttributeValue>,
    val sources: List<Source>,
    val settings: kotlin.collections.Map<String, Any?>,
) : AutoCloseable {
    val hideCopyrightChannel = StatefulChannel(false)
    val productTypeChannel = StatefulChannel(ProductType.DGIS)
    val events = mutableListOf<Event>()
    internal val surfaceProvider = MapSurfaceProvider(this)
    var visibilityState = MapVisibilityState.HIDDEN
        private set
    var isClosed = false
        private set

    fun processEvent(event: Event) {
        check(!isClosed)
        events += event
    }

    fun setMapVisibilityState(state: MapVisibilityState) {
        visibilityState = state
    }

    override fun close() {
        isClosed = true
        hideCopyrightChannel.close()
        productTypeChannel.close()
    }
}

fun Map.setAttribute(name: String, value: AttributeValue) {
    attributes[name] = value
}

/**
 * A value the map publishes; a new connection gets the current value at once, then each change.
 */
class StatefulChannel<T>(value: T) {
    private val callbacks = mutableListOf<(T) -> Unit>()

    var value: T = value
        set(value) {
            field = value
            callbacks.toList().forEach { it(value) }
        }

    fun connect(callback: (T) -> Unit): AutoCloseable {
        callbacks += callback
        callback(value)
        return AutoCloseable { callbacks -= callback }
    }

    internal fun close() = callbacks.clear()
}

data class AttributeValue(val value: String)

enum class MapVisibilityState { VISIBLE, HIDDEN }

enum class ProductType { DGIS, URBI }

data class DevicePpi(val value: Float)

data class DeviceDensity(val value: Float)

data class ScreenPoint(val x: Float, val y: Float)

data class ScreenShift(val dx: Float, val dy: Float)

interface Event

class DirectMapControlBeginEvent : Event

data class DirectMapControlEndEvent(val time: Duration) : Event

data class DirectMapScalingEvent(val deltaZoom: Float, val time: Duration, val anchor: ScreenPoint) : Event

data class DirectMapShiftEvent(val deltaScreenPoint: ScreenShift, val prevScreenPoint: ScreenPoint, val time: Duration) : Event
