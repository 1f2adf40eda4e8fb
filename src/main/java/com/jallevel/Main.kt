/*
 * Downloads an RSS feed and saves it as a plain-text digest. main only sends the HTTP request; all
 * parsing and output happen later in the callback on an OkHttp thread. The feed is parsed with
 * Rome, and each entry's HTML description is split with Jsoup into link text/href pairs and loose
 * text lines. The digest is logged and written to a file named after the feed's publication day,
 * while any network failure ends the process.
 */
package com.jallevel

import com.rometools.rome.feed.synd.SyndEntry
import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import kotlin.system.exitProcess
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup

object Main {
    /**
     * The feed address can be overridden with the rss.url system property.
     */
    private val url: String = System.getProperty("rss.url", "https://www.tokyotosho.info/rss.php")
    private val client = OkHttpClient()
    private val logger = XLog.getLogger(this::class.java.name)
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private val callback = object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            logger.error("拉取 RSS 数据失败 -> $e")
            // Exits with status -1, so no file is written on a failed request.
            exitProcess(-1)
        }

        override fun onResponse(call: Call, response: Response) {
            logger.info("成功拉取 RSS 数据")
            val sb = StringBuilder()
            val input = SyndFeedInput()
            // use closes the response once the whole feed is built, and body!! throws if the
            // response has no body.
            val feed = response.use { input.build(XmlReader(it.body!!.byteStream())) }
            val pubDate = sdf.format(feed.publishedDate)
            feed.entries.forEach { e: SyndEntry ->
                val soup = Jsoup.parse(e.description.value).select("body")
                val links = soup
                    .run {
                        val list = ArrayList<String>()
                        // Each anchor adds its text and then its href, each on its own line.
                        select("a").forEach { list += it.text() + '\n' + it.attr("href") }
                        list.joinToString("\n")
                    }
                // Only the direct text children of body are read; blank ones are dropped and the
                // rest are trimmed and given one line each.
                val info = soup.textNodes().joinToString("") {
                    if (it.isBlank()) ""
                    else "${it.text().trim()}\n"
                }
                // Each entry becomes a block of title, links, text and date, followed by a blank
                // separator line.
                sb.run {
                    append(e.title).append('\n')
                        .append(links).append('\n')
                        .append(info).append("Publish Date: ")
                        .append(sdf.format(e.publishedDate)).append('\n')
                        .append('\n')
                }
            }
            logger.info("date -> $pubDate")
            logger.info("result -> \n$sb")
            // The pattern puts the date at indices 0-9, so the file is named after the day,
            // e.g. "yyyy-MM-dd.txt". Same-day runs overwrite it.
            File("${pubDate.removeRange(10..pubDate.lastIndex)}.txt")
                .writeText(sb.toString())
            logger.info("下载成功！")
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // main returns right after enqueueing.
        Request.Builder()
            .get()
            .url(url)
            .build()
            .let { client.newCall(it).enqueue(callback) }
    }
}
