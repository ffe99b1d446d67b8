// STAND-IN: not the real web-font service. A small local replacement for it, for runs and tests on
// this machine: it answers the CSS API the app calls (GET /css2?family=Name) for the families found
// as folders of font files under its root, serves those files, and answers "not found" for others.
package com.zenrivia.reader.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class FontServiceStub(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        // Setup: an empty root serves "DejaVu Sans", a copy of the machine's DejaVu Sans (fonts-dejavu-core).
        if (root.listFiles().isNullOrEmpty()) {
            File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").copyTo(File(root, "DejaVu Sans/DejaVuSans.ttf"))
        }
        server.createContext("/css2") { exchange ->
            val family = exchange.requestURI.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("family=") }?.let { URLDecoder.decode(it.removePrefix("family="), Charsets.UTF_8) }
            val files = familyDir(family)?.listFiles(File::isFile).orEmpty()
            if (files.isEmpty()) return@createContext exchange.reply(400, "Font family not found".toByteArray())
            val css = files.sorted().joinToString("") {
                val fileUrl = "$url/files/${URLEncoder.encode(family, Charsets.UTF_8).replace("+", "%20")}/${it.name}"
                "@font-face {\n  font-family: '$family';\n  src: url($fileUrl) format('truetype');\n}\n"
            }
            exchange.reply(200, css.toByteArray())
        }
        server.createContext("/files/") { exchange ->
            val (family, name) = exchange.requestURI.path.removePrefix("/files/").split('/', limit = 2) + ""
            val file = familyDir(family)?.listFiles()?.firstOrNull { it.isFile && it.name == name }
            if (file == null) exchange.reply(404, "Not found".toByteArray()) else exchange.reply(200, file.readBytes())
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun familyDir(family: String?) = root.listFiles(File::isDirectory)?.firstOrNull { it.name == family }

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }
}

/** Starts the stand-in: port from zenrivia.fontStub.port (8765), fonts from zenrivia.fontStub.dir (target/font-stub). */
fun main() {
    val root = File(System.getProperty("zenrivia.fontStub.dir") ?: "target/font-stub").apply { mkdirs() }
    val stub = FontServiceStub(root, System.getProperty("zenrivia.fontStub.port")?.toInt() ?: 8765)
    println("Font service stand-in at ${stub.url}, serving ${root.absolutePath}")
    Thread.currentThread().join()
}
