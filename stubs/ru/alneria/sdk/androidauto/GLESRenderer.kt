// Stand-in for the module's GLES renderer (it composes the map layer, the app layer and the
// copyright onto the car surface). This one draws nothing: it makes the input surfaces, hands them to
// the callback on the given handler, keeps the copyright it is given, and releases what it made.
package ru.alneria.sdk.androidauto

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Size
import android.view.Surface

internal class GLESRenderer(
    val surface: Surface,
    val surfaceSize: Size,
    numOfSurfaces: Int,
    callback: Callback,
    private val callbackHandler: Handler,
) {
    interface Callback {
        fun onInputSurfacesReady(surfaces: List<Surface>)
        fun onRenderException(error: Exception)
        fun onInputSurfacesReadyException(error: Exception)
    }

    private val textures = mutableListOf<SurfaceTexture>()
    var inputSurfaces = emptyList<Surface>()
        private set
    var copyrightBitmap: Bitmap? = null
        private set
    var copyrightPosition: Point? = null
        private set
    var isReleased = false
        private set

    init {
        callbackHandler.post {
            val surfaces = try {
                List(numOfSurfaces) {
                    val texture = SurfaceTexture(false).also(textures::add)
                    texture.setDefaultBufferSize(surfaceSize.width, surfaceSize.height)
                    Surface(texture)
                }
            } catch (error: Exception) {
                return@post callback.onInputSurfacesReadyException(error)
            }
            inputSurfaces = surfaces
            callback.onInputSurfacesReady(surfaces)
        }
    }

    fun setCopyright(bitmap: Bitmap?, position: Point) {
        copyrightBitmap = bitmap
        copyrightPosition = position
    }

    fun releaseAndJoinRenderThread() {
        callbackHandler.removeCallbacksAndMessages(null)
        textures.forEach(SurfaceTexture::release)
        isReleased = true
    }
}
