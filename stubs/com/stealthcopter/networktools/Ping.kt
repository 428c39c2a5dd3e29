// Stand-in for AndroidNetworkTools' Ping, which no reachable registry serves: it pings with InetAddress.isReachable
// on a thread of its own, giving one result a ping, then finished, or the error if the host can't be resolved.
package com.stealthcopter.networktools

import com.stealthcopter.networktools.ping.PingResult
import com.stealthcopter.networktools.ping.PingStats
import java.io.IOException
import java.net.InetAddress

class Ping private constructor(private val host: String) {

    private var delayMillis = 0
    private var times = 1

    interface PingListener {
        fun onResult(pingResult: PingResult)
        fun onError(e: Exception)
        fun onFinished(pingStats: PingStats)
    }

    companion object {
        fun onAddress(host: String) = Ping(host)
    }

    /**
     * This returns nothing, whereas the library's setDelayMillis and setTimes return the Ping so
     * calls can be chained.
     */
    fun setDelayMillis(delayMillis: Int) {
        this.delayMillis = delayMillis
    }

    fun setTimes(times: Int) {
        this.times = times
    }

    fun doPing(listener: PingListener) {
        Thread {
                try {
                    val address = InetAddress.getByName(host)
                    for (i in 0 until times) {
                        if (i > 0) Thread.sleep(delayMillis.toLong())
                        val start = System.nanoTime()
                        val reachable = address.isReachable(1000)
                        listener.onResult(PingResult(reachable, (System.nanoTime() - start) / 1_000_000f))
                    }
                } catch (ex: IOException) {
                    listener.onError(ex)
                    return@Thread
                }
                listener.onFinished(PingStats())
            }
            .start()
    }
}
