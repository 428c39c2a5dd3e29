package app.speedtest

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.util.Log
import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingResult
import com.stealthcopter.networktools.ping.PingStats
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/**
 * Measures a connection in three phases that chain through callbacks: pinging feeds finishPing,
 * which starts the download; a successful download reaches finish, which starts the upload; a
 * successful upload reaches sendResult. One instance answers one MethodChannel call, and start
 * must be called to begin.
 */
class SpeedTestHandler(ctx: Context, args: Map<String, Any?>, private var result: MethodChannel.Result) :
        ISpeedTestListener,
        Ping.PingListener {

    private val pingHost: String = args["pingHost"] as String? ?: "speedcheck.example"
    private val pingCount: Int = args["pingCount"] as Int? ?: 10
    /**
     * The interval arrives in seconds as a Double, so the default 0.5 becomes 500 ms.
     */
    private val pingIntervalMs: Int = ((args["pingInterval"] as Double? ?: 0.5) * 1000).toInt()

    private val downloadUrl: String =
            args["downloadUrl"] as String? ?: "http://speedcheck.example/5mb"
    private val downloadTimeLimitMs: Long =
            ((args["downloadTimeLimit"] as Double? ?: 5.0) * 1000).toLong()

    private val uploadUrl: String =
            args["uploadUrl"] as String? ?: "http://speedcheck.example/upload"
    /**
     * The default upload size is 1 MiB (1,048,576 bytes).
     */
    private val uploadSize: Int = args["uploadSize"] as Int? ?: (1024 * 1024 * 1)
    private val uploadTimeLimitMs: Long =
            ((args["uploadTimeLimit"] as Double? ?: 5.0) * 1000).toLong()

    private var speedTest: SpeedTestSocket? = null

    private val wifiLock: WifiManager.WifiLock

    /**
     * Handler() binds to the looper of the constructing thread, so the timeout and the reply both
     * run there.
     */
    private val handler: Handler = Handler()
    // Runs once the time limit of the current transfer has elapsed
    private val timeoutTask: Runnable = Runnable { speedTest?.forceStopTask() }

    /**
     * Holds one entry per ping attempt; an unreachable attempt is stored as null.
     */
    private var pingTimes: MutableList<Double?>? = null

    /**
     * Holds one two-element sample per recorded report, built by recordSample.
     */
    private var downloadStats: MutableList<List<Long>>? = null

    private var uploadStats: MutableList<List<Long>>? = null

    private var lastTime: Long? = null
    private var lastBytes: Long? = null

    private var isUpload: Boolean = false

    /**
     * Set on the first sendResult so that the reply and the Wi-Fi lock release happen once, even
     * if a later error arrives.
     */
    private var finished = false

    init {
        val wifiManager: WifiManager =
                ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiLock =
                wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "SpeedMeasurement"
                )
    }

    companion object {
        private const val TAG = "SpeedMeasurement"
    }

    fun start() {
        // Released in sendResult, which every terminal path reaches.
        wifiLock.acquire()
        Log.d(TAG, "Starting ping...")
        pingTimes = mutableListOf()
        val ping = Ping.onAddress(pingHost)
        ping.setDelayMillis(pingIntervalMs)
        ping.setTimes(pingCount)
        ping.doPing(this)
    }

    private fun finishPing(ex: Exception?) {
        if (ex != null) {
            Log.d(TAG, "finishPing: failed", ex)
            sendResult(ex)
        } else startDownload()
    }

    private fun startDownload() {
        Log.d(TAG, "Starting download: $downloadUrl")
        // A fresh socket is created and the timeout is armed before the transfer thread starts.
        startSpeedTest(downloadTimeLimitMs)
        downloadStats = mutableListOf()
        isUpload = false
        // The transfer runs on its own thread, and a synchronous failure goes straight to finish.
        Thread {
                try {
                    speedTest!!.startDownload(downloadUrl)
                } catch (ex: Exception) {
                    finish(ex)
                }
            }
            .start()
    }

    private fun startUpload() {
        Log.d(TAG, "Starting upload: $uploadUrl")
        startSpeedTest(uploadTimeLimitMs)
        uploadStats = mutableListOf()
        isUpload = true
        Thread {
                try {
                    speedTest!!.startUpload(uploadUrl, uploadSize)
                } catch (ex: Exception) {
                    finish(ex)
                }
            }
            .start()
    }

    /**
     * Cancels the pending timeout and drops the socket, then chooses the next step: an error ends
     * the run, a finished download starts the upload, and a finished upload sends the collected
     * statistics.
     */
    private fun finish(ex: Exception?) {
        handler.removeCallbacks(timeoutTask)
        speedTest?.forceStopTask()
        speedTest = null

        if (ex != null) {
            sendResult(ex)
        } else if (!isUpload) {
            startUpload()
        } else {
            sendResult(null)
        }
    }

    private fun sendResult(ex: Exception?) {
        // Posting moves the reply onto the handler's thread, where the finished flag is checked
        // and set.
        handler.post {
            if (finished) return@post
            finished = true
            wifiLock.release()
            if (ex != null) {
                result.error("EXCEPTION", ex.message, null)
                return@post
            }
            result.success(mapOf(
                    "pingTimes" to pingTimes,
                    "downloadStats" to downloadStats,
                    "uploadStats" to uploadStats))
        }
    }

    private fun startSpeedTest(timeLimitMs: Long) {
        // Clears the previous phase's last sample, so the first sample of the new phase is
        // measured from the report's start time and from zero bytes.
        lastTime = null
        lastBytes = null
        speedTest = SpeedTestSocket().apply {
            addSpeedTestListener(this@SpeedTestHandler)
            setDownloadSetupTime(0L)
            setUploadSetupTime(0L)
        }
        handler.postDelayed(timeoutTask, timeLimitMs)
    }

    /**
     * Stores deltas since the previous sample as [1000 × time delta, byte delta]. For example,
     * with startTime 1000, a report at 1200 with 50000 bytes gives [200000, 50000]. A later report
     * at 1300 with 80000 bytes gives [100000, 30000].
     */
    private fun recordSample(startTime: Long, fetchTime: Long, bytesRead: Long) {
        val estimatedLastTime = lastTime ?: startTime
        val estimatedLastBytes = lastBytes ?: 0L
        val stats = listOf(
            1000 * (
                fetchTime - estimatedLastTime
            ),
            bytesRead - estimatedLastBytes
        )
        if (isUpload) {
            uploadStats?.add(stats)
        } else {
            downloadStats?.add(stats)
        }
        lastTime = fetchTime
        lastBytes = bytesRead
    }

    override fun onCompletion(report: SpeedTestReport) {
        Log.d(TAG, "Finished: ${report.transferRateOctet} B/s, ${report.temporaryPacketSize} B")
        recordSample(report.startTime, report.reportTime, report.temporaryPacketSize)
        finish(null)
    }

    override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
        Log.e(TAG, "Error measuring: $errorMessage")
        // During upload, this error type is treated as a successful end of the transfer rather
        // than as a failure.
        if (isUpload && speedTestError.name == "INVALID_HTTP_RESPONSE") {
            // finished
            finish(null)
        } else {
            finish(IOException("${speedTestError.name}: $errorMessage"))
        }
    }

    override fun onProgress(percent: Float, report: SpeedTestReport) {
        // Throttles samples to reports more than 25 time units after the last one. Before the
        // first sample of a phase, lastTime is null, so the report time is compared against 0.
        if (report.reportTime - (lastTime ?: 0L) > 25L) {
            Log.v(TAG, "Progress: $percent%, ${report.transferRateOctet} B/s, ${report.temporaryPacketSize} B")
            recordSample(report.startTime, report.reportTime, report.temporaryPacketSize)
        }
    }

    override fun onResult(r: PingResult) {
        Log.d(TAG, "Ping: $r")
        // timeTaken is divided by 1000.0. Unreachable attempts add null, so the list keeps one
        // entry per attempt.
        pingTimes!!.add(if (r.isReachable) r.timeTaken / 1000.0 else null)
    }

    override fun onError(ex: Exception) {
        finishPing(ex)
    }

    override fun onFinished(pingStats: PingStats) {
        finishPing(null)
    }
}
