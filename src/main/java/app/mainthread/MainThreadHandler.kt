/*
 * Provides a main-thread coroutine dispatcher backed by an asynchronous Handler, whose messages
 * are not held back by sync barriers. createHandler tries Handler.createAsync on API 28 and up,
 * then the three-argument Handler constructor found by reflection, and finally a plain Handler.
 * mainContext is built once, when the object is first loaded.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

object MainThreadHandler {
    @JvmField
    val mainContext: HandlerDispatcher? = runCatching {
        HandlerContext(
            createHandler(
                looper = Looper.getMainLooper(),
                async = true
            )
        )
    }.getOrNull()
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Handler.createAsync is looked up reflectively
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        if (!async) {
            return Handler(looper)
        }
        val constructor: Constructor<Handler>
        try {
            constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to non-async constructor.
            return Handler(looper)
        }
        // Passing true as the last argument makes the handler async. The null callback means
        // messages go to handleMessage.
        return constructor.newInstance(looper, null, true)
    }
    @Volatile
    private var choreographer: Choreographer? = null
}
