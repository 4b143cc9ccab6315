// Stand-in for the network: a loopback HTTP server over a folder (target/mirror, built by
// stubs/mirror.sh), and java.net.URL's https handler sending every https address to it by its
// path, so that the app's own HttpURLConnection code runs unchanged. No outside host is called.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LoopbackMirror {
  /** Serves [root] from now on; the server and the handler are set up once per JVM. */
  fun serve(root: File) {
    System.setProperty("stubs.mirror.root", root.absolutePath)
    if (System.getProperty("stubs.mirror.port") != null) return
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { ex ->
      val f = File(System.getProperty("stubs.mirror.root"), ex.requestURI.path)
      if (f.isFile && !ex.requestURI.path.contains("..")) {
        ex.sendResponseHeaders(200, f.length())
        ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
      } else ex.sendResponseHeaders(404, -1)
      ex.close()
    }
    server.start()
    System.setProperty("stubs.mirror.port", server.address.port.toString())
    // Every https address is served by its path alone; host and query are dropped.
    URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Https() else null }
  }

  private class Https : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection = URL("http", InetAddress.getLoopbackAddress().hostAddress,
      System.getProperty("stubs.mirror.port").toInt(), u.path).openConnection()
  }
}
