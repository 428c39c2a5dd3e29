// Stand-in for the speed-check server at speedcheck.example: on localhost, GET /5mb answers 5 MB,
// POST /upload reads the body and answers 200. Run: mvn compile exec:java -Dexec.args=PORT
package example.speedcheck

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

fun serve(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/5mb") {
                val bytes = ByteArray(5 * 1024 * 1024)
                it.sendResponseHeaders(200, bytes.size.toLong())
                it.responseBody.use { body -> body.write(bytes) }
            }
            createContext("/upload") {
                it.requestBody.readBytes()
                it.sendResponseHeaders(200, -1)
                it.close()
            }
            executor = Executors.newCachedThreadPool()
            start()
        }

fun main(args: Array<String>) {
    println("Listening on http://localhost:${serve(args[0].toInt()).address.port}")
}
