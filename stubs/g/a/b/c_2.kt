// Stand-in: the app's obfuscated name for jspeedtest's SpeedTestReport, handing on to the real one.
package g.a.b

import fr.bmartel.speedtest.SpeedTestReport

class c_2(private val report: SpeedTestReport) {
    fun b() = report.reportTime

    fun c() = report.startTime

    fun d() = report.temporaryPacketSize

    fun e() = report.transferRateOctet
}
