/*
 * Records what the map session reports so a test can read it back. Each ready map is added to
 * readyMaps, each screen click is added to clicks as an x/y pair, and appSurface holds the surface
 * between its available and destroyed callbacks. The car screen is a NavigationTemplate whose
 * action strip holds only the app icon.
 */
package ru.alneria.sdk.androidauto.example

import android.content.Intent
import android.view.Surface
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import ru.alneria.sdk.androidauto.AndroidAutoMapSession
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapOptions

/**
 * An example car app session: the map fills the car screen, and the app keeps its own layer and the
 * clicks on the screen.
 */
open class ExampleMapSession : AndroidAutoMapSession(MapOptions()) {
    val readyMaps = mutableListOf<Map>()
    val clicks = mutableListOf<Pair<Float, Float>>()
    var appSurface: Surface? = null
        /**
         * Only the surface callbacks below set it.
         */
        private set

    override fun onCreateScreen(intent: Intent): Screen = object : Screen(carContext) {
        override fun onGetTemplate(): Template = NavigationTemplate.Builder()
            .setActionStrip(ActionStrip.Builder().addAction(Action.APP_ICON).build())
            .build()
    }

    override fun onMapReady(map: Map) {
        readyMaps += map
    }

    /**
     * Rethrows the error, so a failed map start reaches the caller instead of being ignored.
     */
    override fun onMapReadyException(error: Exception) = throw error

    override fun onSurfaceAvailable(surface: Surface, width: Int, height: Int) {
        appSurface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface) {
        appSurface = null
    }

    override fun onSurfaceClicked(x: Float, y: Float) {
        clicks += x to y
    }
}
