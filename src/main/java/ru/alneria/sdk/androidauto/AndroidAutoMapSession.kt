package ru.alneria.sdk.androidauto

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.Session
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.DGis
import ru.alneria.sdk.map.AttributeValue
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.MapOptions
import ru.alneria.sdk.map.MapTheme
import ru.alneria.sdk.map.setAttribute

abstract class AndroidAutoMapSession(
    private val mapOptions: MapOptions,
) : Session() {

    /**
     * SupervisorJob keeps one failed collector from cancelling the other, and failures are only
     * logged. Main dispatching lets the collectors pass checkMainThread. The scope is cancelled in
     * onDestroy.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Main +
            CoroutineExceptionHandler { _, exception ->
                Log.e("AndroidAutoMapSession", exception.getLocalizedMessage(), exception)
            }
    )
    private val lifecycleObserver = object: DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            // Each collector re-reads both current values, so a change to either the bitmap or the
            // position sends the full pair to the renderer. While renderer is null nothing is
            // drawn, and onSurfaceAvailable applies the current pair when it builds one.
            val copyright = Copyright(carContext)
            scope.launch {
                copyright.copyrightBitmap.collect {
                    checkMainThread()
                    renderer?.setCopyright(this@AndroidAutoMapSession.copyright.copyrightBitmap.value, this@AndroidAutoMapSession.copyright.rendererPosition.value)
                }
            }
            scope.launch {
                copyright.rendererPosition.collect {
                    checkMainThread()
                    renderer?.setCopyright(this@AndroidAutoMapSession.copyright.copyrightBitmap.value, this@AndroidAutoMapSession.copyright.rendererPosition.value)
                }
            }
            // The launched collectors read this field. Dispatchers.Main posts them to run after
            // this callback returns, so the field is assigned by the time they read it.
            this@AndroidAutoMapSession.copyright = copyright
            carContext
                .getCarService(AppManager::class.java)
                .setSurfaceCallback(surfaceCallback)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            checkMainThread()
            // Renderer and surfaces are released before the map is destroyed, and the collectors
            // are cancelled last.
            releaseSurfacesAndRenderer()
            releaseMap()
            scope.cancel()
        }

        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            checkMainThread()
            mapContainer?.setMapVisible()
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            checkMainThread()
            mapContainer?.setMapHidden()
        }
    }
    private val rendererCallback = object : GLESRenderer.Callback {
        override fun onInputSurfacesReady(surfaces: List<Surface>) {
            checkMainThread()
            // The renderer was built with numOfSurfaces = 2: index 0 feeds the map and index 1 is
            // handed to the subclass.
            check(surfaces.size == 2)
            mapSurface = surfaces[0]
            userSurface = surfaces[1]
            val container = surfaceContainer!!
            onSurfaceAvailable(userSurface!!, container.width, container.height)
            // The map surface gets the host's width, height and dpi, so the map lays out as if
            // drawn directly on the car screen.
            val mapSurfaceContainer = SurfaceContainer(mapSurface, container.width, container.height, container.dpi)
            try {
                val mapContainer = mapContainer
                // A map that survived a surface loss is only rebound. Otherwise creation starts,
                // its result arrives in onMapReadyCallback, and the returned handle is kept so
                // releaseMap can close it.
                if (mapContainer != null) {
                    mapContainer.setMapSurface(mapSurfaceContainer)
                } else {
                    createMapAutoCloseable = createAndInitMap(
                        sdkContext = DGis.context(),
                        mapOptions = mapOptions,
                        surfaceContainer = mapSurfaceContainer,
                        resultCallback = onMapReadyCallback,
                        errorCallback = onMapErrorCallback
                    )
                }
            } catch (error: Exception) {
                onMapReadyException(error)
            }
        }

        // Render errors are deliberately ignored; only surface-setup errors reach the subclass.
        override fun onRenderException(error: Exception) {
            // Do nothing.
        }

        override fun onInputSurfacesReadyException(error: Exception) {
            checkMainThread()
            onMapReadyException(error)
        }
    }
    private val surfaceCallback = object : SurfaceCallback {
        override fun onClick(x: Float, y: Float) {
            checkMainThread()
            if (mapContainer != null) {
                onSurfaceClicked(x, y)
            }
        }
        override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
            checkMainThread()
            // Ignores a repeat of the current container and containers without a surface; any
            // other container replaces the old renderer and surfaces completely.
            if (this@AndroidAutoMapSession.surfaceContainer == surfaceContainer || surfaceContainer.surface == null) {
                return
            }
            releaseSurfacesAndRenderer()
            this@AndroidAutoMapSession.surfaceContainer = surfaceContainer
            copyright.screenSize = Size(surfaceContainer.width, surfaceContainer.height)
            renderer = GLESRenderer(
                surface = surfaceContainer.surface!!,
                surfaceSize = Size(surfaceContainer.width, surfaceContainer.height),
                numOfSurfaces = 2,
                callback = rendererCallback,
                callbackHandler = Handler(Looper.getMainLooper())
            ).apply {
                setCopyright(copyright.copyrightBitmap.value, copyright.rendererPosition.value)
            }
        }

        override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
            checkMainThread()
            releaseSurfacesAndRenderer()
        }

        override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
            checkMainThread()
            // A zero or negative factor is not a valid scale and is dropped.
            if (scaleFactor <= 0) {
                return
            }
            // Gestures before the map is ready are discarded.
            mapContainer?.map?.let {
                scaleMap(it, focusX, focusY, scaleFactor)
            }
        }

        override fun onScroll(distanceX: Float, distanceY: Float) {
            checkMainThread()
            mapContainer?.map?.let {
                scrollMap(it, distanceX, distanceY)
            }
        }
    }
    private val onMapReadyCallback: (MapContainer) -> Unit = { mapContainer ->
        checkMainThread()
        try {
            // If the surfaces were released while the map was being created, the map must not keep
            // drawing to a released surface.
            if (mapSurface == null) {
                mapContainer.destroyMapSurface()
            }
            mapContainer.setMapVisible()
            this@AndroidAutoMapSession.mapContainer = mapContainer
            mapAutoCloseables = listOf<AutoCloseable>(
                mapContainer
                    .map
                    .hideCopyrightChannel
                    .connect { copyright.visible = !it },
                mapContainer
                    .map
                    .productTypeChannel
                    .connect { copyright.productType = it },
            )
            onMapReady(mapContainer.map)
        } catch (error: Exception) {
            onMapReadyException(error)
        }
    }
    private val onMapErrorCallback: (Exception) -> Unit = { error ->
        checkMainThread()
        onMapReadyException(error)
    }
    /**
     * These fields are shared by the observer and callbacks above and are read and written only on
     * the main thread.
     */
    private var mapSurface: Surface? = null
    private var userSurface: Surface? = null
    private var surfaceContainer: SurfaceContainer? = null
    private var renderer: GLESRenderer? = null
    private var createMapAutoCloseable: AutoCloseable? = null
    private var mapAutoCloseables: List<AutoCloseable> = emptyList()
    private var mapContainer: MapContainer? = null

    /**
     * Assigned in onCreate. Calling setCopyrightPosition before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var copyright: Copyright

    abstract fun onMapReady(map: Map)
    abstract fun onMapReadyException(error: Exception)
    abstract fun onSurfaceAvailable(surface: Surface, width: Int, height: Int)
    abstract fun onSurfaceDestroyed(surface: Surface)
    abstract fun onSurfaceClicked(x: Float, y: Float)

    init {
        lifecycle.addObserver(lifecycleObserver)
    }

    private fun checkMainThread() {
        // Throws IllegalStateException off the main thread so that a threading mistake fails
        // immediately.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("This code must run on the main thread.")
        }
    }

    private fun releaseMap() {
        // Closes a still-pending map creation so its callbacks no longer fire, then the
        // subscriptions, then the map itself.
        createMapAutoCloseable?.close()
        createMapAutoCloseable = null
        mapAutoCloseables.forEach { it.close() }
        mapAutoCloseables = emptyList()
        mapContainer?.destroyMap()
        mapContainer = null
    }

    private fun releaseSurfacesAndRenderer() {
        // The render thread is joined first so nothing draws into the surfaces being released
        // below. The subclass is told before its surface is released, the map is detached before
        // its surface is released, and the host surface goes last.
        renderer?.releaseAndJoinRenderThread()
        renderer = null
        userSurface?.let(::onSurfaceDestroyed)
        userSurface?.release()
        userSurface = null
        mapContainer?.destroyMapSurface()
        mapSurface?.release()
        mapSurface = null
        surfaceContainer?.surface?.release()
        surfaceContainer = null
    }

    fun setTheme(theme: MapTheme) {
        // Does nothing until the map is ready; the enum constant's name is used as the attribute
        // value.
        mapContainer?.map?.setAttribute("theme", AttributeValue(theme.name))
    }

    fun setCopyrightPosition(position: CopyrightPosition) {
        copyright.position = position
    }
}
