/*
 * Drives an ExampleMapSession with the car app testing library: SessionController moves it through
 * lifecycle states, and the surface callback registered with TestAppManager delivers surfaces,
 * scrolls, scales and clicks. After each surface the main looper is idled, and the tests then
 * inspect the renderer, read from the session's private field, and the map the session lists in
 * readyMaps. onSurfaceDestroyed is overridden to snapshot the renderer, surfaces and map before
 * the session's own teardown runs, so the last test can tell what was still alive at that moment.
 */
package ru.alneria.sdk.androidauto.example

import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Gravity
import android.view.Surface
import androidx.car.app.SurfaceContainer
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle.State
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import ru.alneria.sdk.androidauto.AndroidAutoMapSession
import ru.alneria.sdk.androidauto.CopyrightMargins
import ru.alneria.sdk.androidauto.CopyrightPosition
import ru.alneria.sdk.androidauto.GLESRenderer
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.map.*
import ru.alneria.sdk.map.Map

/** Runs the example session in the car host stand-in of androidx.car.app:app-testing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidAutoExampleTest {
    /**
     * Set by show; reading it before any surface has been shown throws, as for any unset lateinit
     * property.
     */
    private lateinit var renderer: GLESRenderer
    private var onDestroy: List<Boolean>? = null
    private val session = object : ExampleMapSession() {
        override fun onSurfaceDestroyed(surface: Surface) {
            // single() throws unless exactly one map is ready, so the snapshot also requires a
            // single map at destroy time.
            val map = readyMaps.single()
            onDestroy = listOf(renderer.isReleased, surface === appSurface, MapSurfaceProvider.get(map).surface != null, map.isClosed)
            super.onSurfaceDestroyed(surface)
        }
    }
    private val carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
    private val controller = SessionController(session, carContext, Intent())
    /**
     * Read anew on every use; the !! throws while no surface callback is registered, and each test
     * moves the session to STARTED before touching it.
     */
    private val host get() = carContext.getCarService(TestAppManager::class.java).surfaceCallback!!

    /**
     * Each call wraps a new SurfaceTexture, so every container carries a distinct 800 by 400
     * Surface at 160 dpi.
     */
    private fun surface() = SurfaceContainer(Surface(SurfaceTexture(false)), 800, 400, 160)

    /** Hands [container] to the session and runs the main looper: renderer, map and collectors. */
    private fun show(container: SurfaceContainer): Map {
        host.onSurfaceAvailable(container)
        ShadowLooper.idleMainLooper()
        // getDeclaredField sees only fields declared on AndroidAutoMapSession itself, not on the
        // anonymous subclass, so the lookup names that class; renaming the field breaks every
        // test.
        renderer = AndroidAutoMapSession::class.java.getDeclaredField("renderer")
            .apply { isAccessible = true }.get(session) as GLESRenderer
        return session.readyMaps.last()
    }

    @Test
    fun surfaceIsSplitIntoMapAndAppLayers() {
        controller.moveToState(State.STARTED)
        val car = surface()
        val map = show(car)
        val provider = MapSurfaceProvider.get(map)
        assertSame(car.surface, renderer.surface)
        assertEquals(Size(800, 400), renderer.surfaceSize)
        val mapSurface = provider.surface!!
        assertEquals(listOf(mapSurface, session.appSurface), renderer.inputSurfaces)
        assertEquals(ScreenSize(800, 400), provider.surfaceSize)
        assertTrue(provider.isActive)
        assertEquals(MapVisibilityState.VISIBLE, map.visibilityState)

        val first = renderer
        show(car) // the same container again is ignored
        assertSame(first, renderer)
        val appSurface = session.appSurface
        // A new container keeps the same map but releases the old renderer and replaces both the
        // map surface and the app surface.
        assertSame(map, show(surface()))
        assertTrue(first.isReleased)
        assertEquals(1, session.readyMaps.size)
        assertNotSame(mapSurface, provider.surface)
        assertNotSame(appSurface, session.appSurface)
    }

    @Test
    fun gesturesReachTheMapAsOneControl() {
        controller.moveToState(State.STARTED)
        host.onClick(1f, 2f) // no map yet
        val map = show(surface())
        host.onScroll(10f, -4f)
        host.onScale(100f, 50f, 2f)
        host.onScale(100f, 50f, 0f)
        host.onClick(3f, 4f)

        val events = map.events
        // The scroll gives begin, shift and end, and the scale by 2 gives begin, scaling and end;
        // the scale by 0 adds nothing, and neither click is a map event.
        assertEquals(6, events.size)
        assertTrue(events[0] is DirectMapControlBeginEvent && events[3] is DirectMapControlBeginEvent)
        val shift = events[1] as DirectMapShiftEvent
        // The scroll distance (10, -4) arrives negated as the shift (-10, 4).
        assertEquals(ScreenShift(-10f, 4f), shift.deltaScreenPoint)
        assertEquals(ScreenPoint(0.5f, 0.5f), shift.prevScreenPoint)
        // Each end event carries the time of the event it closes.
        assertEquals(DirectMapControlEndEvent(shift.time), events[2])
        val scale = events[4] as DirectMapScalingEvent
        // A scale factor of 2 arrives as a zoom change of 1, anchored at the gesture's focus.
        assertEquals(1f, scale.deltaZoom, 1e-6f)
        assertEquals(ScreenPoint(100f, 50f), scale.anchor)
        assertEquals(DirectMapControlEndEvent(scale.time), events[5])
        assertEquals(listOf(3f to 4f), session.clicks)
    }

    @Test
    fun copyrightFollowsTheMapAndThePosition() {
        controller.moveToState(State.STARTED)
        val map = show(surface())
        var bitmap = renderer.copyrightBitmap!!
        assertEquals(Size(45, 24), Size(bitmap.width, bitmap.height))
        assertEquals(Color.rgb(0x2e, 0x9e, 0x3c), bitmap.getPixel(22, 12))
        assertEquals(Point(735, 20), renderer.copyrightPosition)

        map.productTypeChannel.value = ProductType.URBI
        ShadowLooper.idleMainLooper()
        assertEquals(Color.rgb(0x1e, 0x5a, 0xd6), renderer.copyrightBitmap!!.getPixel(22, 12))
        map.hideCopyrightChannel.value = true
        ShadowLooper.idleMainLooper()
        assertNull(renderer.copyrightBitmap)

        session.setCopyrightPosition(CopyrightPosition(Gravity.TOP or Gravity.START, CopyrightMargins(left = 10, top = 10)))
        ShadowLooper.idleMainLooper()
        assertEquals(Point(10, 366), renderer.copyrightPosition)
        // A negative margin is rejected at once by setCopyrightPosition, with no looper run.
        assertThrows(IllegalArgumentException::class.java) {
            session.setCopyrightPosition(CopyrightPosition(Gravity.CENTER, CopyrightMargins(top = -1)))
        }
        show(SurfaceContainer(Surface(SurfaceTexture(false)), 10, 5, 160)) // too small for a copyright
        map.hideCopyrightChannel.value = false
        ShadowLooper.idleMainLooper()
        assertNull(renderer.copyrightBitmap)
    }

    @Test
    fun themeVisibilityAndDestroy() {
        controller.moveToState(State.STARTED)
        session.setTheme(MapTheme.DARK) // before the map: dropped
        val car = surface()
        val map = show(car)
        // The dark theme set before any map existed was not kept, so the map starts light; set
        // afterwards, it reaches the map's theme attribute at once.
        assertEquals(AttributeValue("LIGHT"), map.attributes["theme"])
        session.setTheme(MapTheme.DARK)
        assertEquals(AttributeValue("DARK"), map.attributes["theme"])

        val provider = MapSurfaceProvider.get(map)
        // Dropping to CREATED hides the map and deactivates its surface provider; moving back to
        // STARTED reverses both.
        controller.moveToState(State.CREATED)
        assertEquals(MapVisibilityState.HIDDEN, map.visibilityState)
        assertFalse(provider.isActive)
        controller.moveToState(State.STARTED)
        assertEquals(MapVisibilityState.VISIBLE, map.visibilityState)
        assertTrue(provider.isActive)

        controller.moveToState(State.DESTROYED)
        // when the app is told: renderer released, its surface and the map surface still there, map open
        assertEquals(listOf(true, true, true, false), onDestroy)
        // Once DESTROYED is reached, the teardown has cleared the map surface and closed both the
        // provider and the map.
        assertNull(provider.surface)
        assertTrue(provider.isClosed && map.isClosed)
    }
}
