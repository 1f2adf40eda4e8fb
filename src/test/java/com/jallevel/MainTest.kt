/*
 * Tests Main end to end: one test feeds it a stub RSS document from a mock server via rss.url and
 * compares the day's text file; the other runs it in a child JVM against a closed port, checking
 * exit status, output and no file.
 */
package com.jallevel

import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

class MainTest {
    /**
     * Formats a UTC time on the test day in the default zone, as publish dates are expected.
     */
    private fun date(utc: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        .format(Date.from(Instant.parse("2026-12-16T${utc}Z")))

    @Test
    fun writesTheDaysFile() {
        val server = MockWebServer()
            .also { it.enqueue(MockResponse().setBody(File("stubs/rss.xml").readText())) }
        System.setProperty("rss.url", server.url("/rss.php").toString())
        // Ten characters give the yyyy-MM-dd name; deleting first stops a stale file passing.
        val file = File(date("12:00:00").take(10) + ".txt").also { it.delete() }
        val expected = """
            |Ocean Field Notes 01
            |Ocean Field Notes 01 [720p]
            |https://example.org/dl/1001.torrent
            |Details
            |https://example.org/view/1001
            |Size: 312.4MB
            |Comment: first episode
            |Publish Date: ${date("09:30:00")}
            |
            |Mountain Radio 12
            |Mountain Radio 12
            |https://example.org/dl/1002.torrent
            |Size: 48MB
            |Comment: talk show
            |Publish Date: ${date("11:05:00")}
            |
            |""".trimMargin()
        Main.main(arrayOf())
        // Polls up to 100 times at 100 ms in case the file is finished after main returns.
        repeat(100) { if (!file.exists() || file.readText() != expected) Thread.sleep(100) }
        assertEquals(expected, file.readText())
        file.delete()
        server.shutdown()
    }

    @Test
    fun unreachableFeedExits255() {
        // Closing frees the port, so nothing listens and the fetch fails.
        val port = ServerSocket(0).use { it.localPort }
        val dir = createTempDirectory().toFile()
        // A child JVM exposes the exit code; its temp directory shows any written file.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"),
            "-Drss.url=http://127.0.0.1:$port/rss.php", "com.jallevel.Main"
        ).directory(dir).redirectErrorStream(true).start()
        // Reading output before waitFor keeps a full pipe from blocking the child.
        val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
        assertEquals(255, process.waitFor())
        assertTrue("拉取 RSS 数据失败 -> " in output, output)
        assertTrue(dir.list()!!.isEmpty())
        dir.delete()
    }
}
