/*
 * Runs the speed-test handler by hand outside Flutter. run() builds the handler's arguments from
 * JVM system properties, and measure() starts a SpeedTestHandler and pumps Robolectric's paused
 * main looper until the handler answers. Reply records whichever of success or error the handler
 * calls, and measure's loop polls those two fields to know when to stop.
 */
package app.speedtest

import android.os.Looper.getMainLooper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Does the Flutter engine's part, with the handler's arguments from -D properties (see README.md) */
@RunWith(RobolectricTestRunner::class)
class SpeedTestExample {

    @Test
    fun run() {
        val args = mutableMapOf<String, Any?>()
        listOf("pingHost", "downloadUrl", "uploadUrl").forEach { args[it] = System.getProperty(it) }
        // Integer.getInteger gives null when the property is unset or not an integer, and the
        // entry is then dropped before measuring.
        listOf("pingCount", "uploadSize").forEach { args[it] = Integer.getInteger(it) }
        listOf("pingInterval", "downloadTimeLimit", "uploadTimeLimit").forEach { args[it] = System.getProperty(it)?.toDouble() }
        // Unset properties leave null values, and filtering them out means the handler sees only
        // the keys that were given.
        println(measure(args.filterValues { it != null }))
    }
}

class Reply : MethodChannel.Result {
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) {
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = "$errorCode: $errorMessage"
    }

    /**
     * A recorded error takes precedence over any value in the printed text.
     */
    override fun toString() = error?.let { "error $it" } ?: "success: $value"
}

/** Starts the handler and runs the paused main looper in step with real time until it answers */
fun measure(args: Map<String, Any?>): Reply {
    val reply = Reply()
    SpeedTestHandler(RuntimeEnvironment.getApplication(), args, reply).start()
    while (reply.value == null && reply.error == null) {
        Thread.sleep(10)
        // The sleep lets background threads progress in real time, and idleFor then moves the
        // looper's clock by the same 10 ms and runs the tasks due on the main thread.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return reply
}
