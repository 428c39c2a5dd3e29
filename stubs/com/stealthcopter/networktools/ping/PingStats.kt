// Stand-in for AndroidNetworkTools' statistics of a ping run, handed on when all pings are done; nothing reads them.
package com.stealthcopter.networktools.ping

/**
 * It is empty, unlike the library's, which carries figures such as times and packet loss.
 */
class PingStats
