/*
 * Tests the handler against a local HTTP server that serve(0) binds to a free loopback port. JUnit
 * makes a new instance for each test, so each test gets its own server, which is stopped after the
 * test. measureWith supplies defaults aimed at that server, and a test's pairs replace them
 * because later entries win in Map plus. Results are read from the success map, where each stats
 * entry is a list whose second element is a byte count.
 */
package app.speedtest

import example.speedcheck.serve
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpeedTestHandlerTest {

    private val server = serve(0)
    /**
     * This must follow server because property initializers run in order, and base reads the bound
     * port.
     */
    private val base = "http://localhost:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun measureWith(vararg args: Pair<String, Any?>) = measure(mapOf(
            "pingHost" to "localhost",
            "pingCount" to 1,
            "downloadUrl" to "$base/5mb",
            "uploadUrl" to "$base/upload") + args)

    private fun Reply.get(name: String) = (value as Map<*, *>)[name] as List<*>

    private fun Reply.bytes(name: String) = get(name).sumOf { (it as List<*>)[1] as Long }

    @Test
    fun measuresPingDownloadAndUpload() {
        val reply = measureWith("pingCount" to 3, "pingInterval" to 0.01)
        assertNull(reply.error)
        assertEquals(3, reply.get("pingTimes").size)
        // 5 * 1024 * 1024 = 5,242,880 bytes, the whole body served by /5mb.
        assertEquals(5L * 1024 * 1024, reply.bytes("downloadStats"))
        assertTrue(reply.bytes("uploadStats") > 0)
    }

    @Test
    fun stopsStalledDownloadAtTimeLimitAndGoesOnToUpload() {
        val release = CountDownLatch(1)
        server.createContext("/stall") {
            // The response declares 5 MB but sends only 100,000 bytes before blocking, so the
            // download cannot complete by itself.
            it.sendResponseHeaders(200, 5L * 1024 * 1024)
            it.responseBody.write(ByteArray(100_000))
            it.responseBody.flush()
            // Past jspeedtest's socket timeout: only the time limit ends it
            release.await(30, TimeUnit.SECONDS)
        }
        val reply = measureWith("downloadUrl" to "$base/stall", "downloadTimeLimit" to 0.5)
        // Releasing the latch after measuring frees the blocked server thread.
        release.countDown()
        assertNull(reply.error)
        assertEquals(100_000L, reply.bytes("downloadStats"))
        assertTrue(reply.bytes("uploadStats") > 0)
    }

    @Test
    fun failuresAnswerErrorsButAnUploadErrorStatusEndsAsSuccess() {
        // The .invalid top-level domain never resolves, so name resolution fails at the ping step.
        val unresolved = measureWith("pingHost" to "no-such-host.invalid").error
        assertTrue("$unresolved", unresolved!!.startsWith("EXCEPTION: no-such-host.invalid"))
        // The server has no context for /missing, so it answers 404.
        val notFound = measureWith("downloadUrl" to "$base/missing").error
        assertTrue("$notFound", notFound!!.startsWith("EXCEPTION: INVALID_HTTP_RESPONSE"))

        server.createContext("/reject") {
            it.requestBody.readBytes()
            // A length of -1 sends the 500 status with no body.
            it.sendResponseHeaders(500, -1)
            it.close()
        }
        assertNull(measureWith("uploadUrl" to "$base/reject").error)
    }
}
