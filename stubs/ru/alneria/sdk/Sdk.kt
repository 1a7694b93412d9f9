// Stand-in for the map SDK core (package ru.alneria.sdk): the SDK context, its entry point, futures
// and value types, with only the members the androidauto module uses. It is not the real engine.
package ru.alneria.sdk

import android.os.Handler
import android.os.Looper
import ru.alneria.sdk.map.Source

class Context

object DGis {
    private val context = Context()

    fun context(): Context = context
}

fun Context.createDefaultSource(): Source = Source(this)

data class ScreenSize(val width: Int, val height: Int)

data class Duration(val value: Long)

/**
 * Computes its value on the main thread after [onComplete]; once closed it computes and calls nothing.
 */
class Future<T>(private val compute: () -> T) : AutoCloseable {
    private val handler = Handler(Looper.getMainLooper())

    fun onComplete(resultCallback: (T) -> Unit, errorCallback: (Exception) -> Unit) {
        handler.post {
            val value = try {
                compute()
            } catch (error: Exception) {
                return@post errorCallback(error)
            }
            resultCallback(value)
        }
    }

    override fun close() = handler.removeCallbacksAndMessages(null)
}
