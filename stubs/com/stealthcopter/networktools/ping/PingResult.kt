// Stand-in for AndroidNetworkTools' result of one ping: whether the host answered, and the time it took in ms.
package com.stealthcopter.networktools.ping

/**
 * It keeps only these two fields, unlike the library's, which also holds the address and an error.
 */
data class PingResult(val isReachable: Boolean, val timeTaken: Float)
