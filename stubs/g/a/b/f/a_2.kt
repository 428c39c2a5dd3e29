// Stand-in: the app's obfuscated name for jspeedtest's ISpeedTestListener, as g.a.b.d_2 hands it on.
package g.a.b.f

import g.a.b.c_2

interface a_2 {

    fun a(report: c_2)

    fun a(speedTestError: g.a.b.g.b_2, errorMessage: String)

    fun a(percent: Float, report: c_2)
}
