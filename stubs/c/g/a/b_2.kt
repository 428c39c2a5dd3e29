// Stand-in for the app's pinger (c.g.a), which no registry serves: it pings with InetAddress.isReachable
// on a thread of its own, giving one result a ping, then finished, or the error if the host can't be resolved.
package c.g.a

import java.io.IOException
import java.net.InetAddress

class b_2 private constructor(private val host: String) {

    private var delayMs = 0
    private var count = 1

    interface b_3 {
        fun a(r: c.g.a.c.b_2)
        fun a(ex: Exception)
        fun a(ex: c.g.a.c.c_2)
    }

    companion object {
        fun a(host: String) = b_2(host)
    }

    fun a(delayMs: Int) {
        this.delayMs = delayMs
    }

    fun b(count: Int) {
        this.count = count
    }

    fun a(listener: b_3) {
        Thread {
                try {
                    val address = InetAddress.getByName(host)
                    for (i in 0 until count) {
                        if (i > 0) Thread.sleep(delayMs.toLong())
                        val start = System.nanoTime()
                        val reachable = address.isReachable(1000)
                        listener.a(c.g.a.c.b_2(reachable, (System.nanoTime() - start) / 1_000_000f))
                    }
                } catch (ex: IOException) {
                    listener.a(ex)
                    return@Thread
                }
                listener.a(c.g.a.c.c_2())
            }
            .start()
    }
}
