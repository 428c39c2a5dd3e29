// Stand-in: the app's obfuscated name for jspeedtest's SpeedTestSocket, handing on to the real one.
package g.a.b

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError

class d_2 {

    private val socket = SpeedTestSocket()

    fun a(listener: g.a.b.f.a_2) = socket.addSpeedTestListener(object : ISpeedTestListener {
        override fun onCompletion(report: SpeedTestReport) = listener.a(c_2(report))

        override fun onProgress(percent: Float, report: SpeedTestReport) = listener.a(percent, c_2(report))

        override fun onError(error: SpeedTestError, errorMessage: String) = listener.a(error, errorMessage)
    })

    fun a(downloadSetupTime: Long) = socket.setDownloadSetupTime(downloadSetupTime)

    fun b(uploadSetupTime: Long) = socket.setUploadSetupTime(uploadSetupTime)

    fun a(downloadUrl: String) = socket.startDownload(downloadUrl)

    fun a(uploadUrl: String, size: Int) = socket.startUpload(uploadUrl, size)

    /** Stops the running task; jspeedtest then reports what was moved so far as a completion */
    fun k() = socket.forceStopTask()
}
