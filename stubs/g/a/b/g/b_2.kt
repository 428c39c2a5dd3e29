// Stand-in: the app's obfuscated name for jspeedtest's SpeedTestError.
package g.a.b.g

typealias b_2 = fr.bmartel.speedtest.model.SpeedTestError
