/*
 * Job 12, RTMP live publish: RtmpPublisher against nginx with Debian's RTMP module, started here on
 * a free loopback port and recording to a temp dir that ffprobe then reads back; the key and app
 * failures of connect; the TLS host check; and the Amf0 readers on the reply shapes RTMP servers send.
 */
package `in`.fenteria.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class RtmpPublisherTest {
    private var nginx: Process? = null
    private lateinit var dir: File

    /** nginx in the foreground with one "live2" app recording to dir/rec; returns its port. */
    private fun startNginx(): Int {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        dir = Files.createTempDirectory("rtmp").toFile()
        val rec = File(dir, "rec").apply { mkdir() }
        // Run as root, nginx's worker is another user: it must get into dir and write in rec.
        dir.setExecutable(true, false); rec.setExecutable(true, false); rec.setWritable(true, false)
        val conf = File(dir, "nginx.conf")
        conf.writeText("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\ndaemon off;\n" +
            "pid $dir/nginx.pid;\nerror_log $dir/error.log info;\nevents {}\n" +
            "rtmp { server { listen 127.0.0.1:$port; application live2 { live on; record all; record_path $rec; } } }\n")
        val exe = if (File("/usr/sbin/nginx").exists()) "/usr/sbin/nginx" else "nginx"
        nginx = ProcessBuilder(exe, "-p", "$dir/", "-e", "$dir/error.log", "-c", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "out.log")).start()
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
                return port
            } catch (e: IOException) {
                assertTrue("nginx did not start: " + File(dir, "out.log").readText(),
                    nginx!!.isAlive && System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
        }
    }

    @After fun stopNginx() {
        nginx?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS); dir.deleteRecursively() }
    }

    private fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** codec_name,packet count lines of every stream in [f]. */
    private fun probe(f: File): Set<String> {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-count_packets", "-show_entries",
            "stream=codec_name,nb_read_packets", "-of", "csv=p=0", f.path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        return out.lines().filter { it.isNotBlank() }.toSet()
    }

    @Test fun publishesH264AndAacThatNginxRecords() {
        val port = startNginx()
        val pub = RtmpPublisher("127.0.0.1", port, false, "live2")
        // A pasted "live2/" prefix and spaces are stripped: the stream is named cam1.
        assertTrue(pub.lastError, pub.connect(" live2/cam1 "))
        assertTrue(pub.connected)
        pub.sendMetadata(16, 16, 300, 32, 25)
        // A 16x16 baseline stream from x264, SPS and PPS as MediaCodec's csd-0 and csd-1.
        pub.sendVideoSequenceHeader(hex("00000001 6742c00ada7b011000000300100000030328f1226a"), hex("00000001 68ce0f2c80"))
        pub.sendAudioSequenceHeader(hex("fff15080 03dffc")) // ADTS: AAC-LC, 44.1 kHz, stereo
        val frames = listOf("00000001 65888404bc98a00038a380", "00000001 419a2012f5", "00000001 419a4013f5", "00000001 419a6013f5")
        for ((i, f) in frames.withIndex()) {
            pub.sendVideoFrame(hex(f), 5000L + 40 * i, i == 0)
            pub.sendAudioFrame(hex("211004608c1c"), 5000L + 23 * i)
            pub.sendAudioFrame(hex("211004608c1c"), 5012L + 23 * i)
        }
        pub.close()
        assertFalse(pub.connected)
        val want = setOf("h264,4", "aac,8")
        var got = emptySet<String>()
        val deadline = System.currentTimeMillis() + 10000
        while (got != want && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            val flv = File(dir, "rec").listFiles()!!.firstOrNull { it.name.startsWith("cam1") && it.name.endsWith(".flv") }
            if (flv != null) got = probe(flv)
        }
        assertEquals(want, got)
    }

    @Test fun connectFailsOnBlankKeyAndUnservedApp() {
        val port = startNginx()
        val blank = RtmpPublisher("127.0.0.1", port, false, "live2")
        assertFalse(blank.connect("  / /  "))
        assertEquals("Stream key is empty", blank.lastError)
        assertEquals(0L, blank.bytesSent)
        val other = RtmpPublisher("127.0.0.1", port, false, "nope")
        assertFalse(other.connect("cam1"))
        assertFalse(other.connected)
        assertTrue(other.lastError.isNotEmpty())
        // The socket is gone: nothing more is written.
        val sent = other.bytesSent
        other.sendMetadata(16, 16, 300, 32, 25)
        assertEquals(sent, other.bytesSent)
    }

    @Test fun tlsChecksTheCertificateAgainstTheHost() {
        // A certificate for the name "localhost" alone, trusted as this JVM's default.
        val ks = File(Files.createTempDirectory("tls").toFile(), "k.p12")
        val pw = "secret".toCharArray()
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.path,
            "-storetype", "PKCS12", "-storepass", "secret", "-alias", "a", "-keyalg", "EC", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-validity", "2").redirectErrorStream(true).start().waitFor()
        val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, pw) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        val old = SSLContext.getDefault()
        SSLContext.setDefault(tls)
        val server = tls.serverSocketFactory.createServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // Counts the clients that got through TLS and sent RTMP's version byte, then hangs up.
        val greeted = AtomicInteger()
        Thread { while (true) (try { server.accept() } catch (e: IOException) { break }).use {
            try { if (it.getInputStream().read() == 3) greeted.incrementAndGet() } catch (_: IOException) {}
        } }.apply { isDaemon = true }.start()
        try {
            assertFalse(RtmpPublisher("localhost", server.localPort, true).connect("cam1"))
            assertEquals(1, greeted.get())
            // The same server by another name: its certificate is refused and nothing is sent.
            val other = RtmpPublisher("127.0.0.1", server.localPort, true)
            assertFalse(other.connect("cam1"))
            assertEquals(1, greeted.get())
            assertTrue(other.lastError.isNotEmpty())
        } finally { SSLContext.setDefault(old); server.close(); ks.parentFile.deleteRecursively() }
    }

    /** Raw AMF0: Int one byte, Double 8 bytes, String a 16-bit length and UTF-8, ByteArray as is. */
    private fun amf(vararg v: Any): ByteArray {
        val o = ByteArrayOutputStream()
        for (x in v) when (x) {
            is Int -> o.write(x)
            is Double -> o.write(ByteBuffer.allocate(8).putDouble(x).array())
            is String -> { val b = x.toByteArray(); o.write(b.size shr 8); o.write(b.size and 0xFF); o.write(b) }
            is ByteArray -> o.write(x)
        }
        return o.toByteArray()
    }

    private fun u32(n: Int) = ByteBuffer.allocate(4).putInt(n).array()

    @Test fun amf0ReadsServerReplies() {
        val info = arrayOf<Any>(3, "level", 2, "status", "code", 2, "NetConnection.Connect.Success",
            "description", 2, "Connection succeeded.", "objectEncoding", 0, 0.0, "", 9)
        val connected = amf(2, "_result", 0, 1.0, 3, "fmsVer", 2, "FMS/3,0,1,123", "capabilities", 0, 31.0, "", 9, *info)
        assertEquals("_result", Amf0.readFirstString(connected))
        assertEquals(1.0, Amf0.readTxn(connected), 0.0)
        val created = amf(2, "_result", 0, 2.0, 5, 0, 1.0)
        assertEquals(2.0, Amf0.readTxn(created), 0.0)
        assertEquals(1, Amf0.readStreamId(created))
        assertEquals("_error", Amf0.readFirstString(amf(2, "_error", 0, 1.0, 5, *info)))
        val status = amf(2, "onStatus", 0, 0.0, 5, 3, "level", 2, "status", "code", 2, "NetStream.Publish.Start", "", 9)
        assertEquals("onStatus", Amf0.readFirstString(status))
        // Stepped over before the id: a strict array of a long string, a date, undefined, an ECMA
        // array holding a boolean and a reference, and null.
        val mixed = amf(2, "_result", 0, 2.0, 0x0A, u32(5), 0x0C, u32(3), "abc".toByteArray(), 0x0B, 1.7e12, 0, 0,
            6, 0x08, u32(2), "live", 1, 1, "ref", 7, 0, 1, "", 9, 5, 0, 7.0)
        assertEquals(7, Amf0.readStreamId(mixed))
        // Truncated or unreadable: the values before the fault stand, the rest read as null or 0.
        assertEquals(0, Amf0.readStreamId(created.copyOf(created.size - 1)))
        assertEquals(0, Amf0.readStreamId(mixed.copyOf(mixed.size - 12)))
        assertEquals(1.0, Amf0.readTxn(connected.copyOf(30)), 0.0)
        assertNull(Amf0.readFirstString(connected.copyOf(5)))
        assertNull(Amf0.readFirstString(ByteArray(0)))
        assertEquals(0.0, Amf0.readTxn(amf(2, "_result")), 0.0)
        assertEquals(0, Amf0.readStreamId(amf(2, "_result", 0, 2.0, 0x11, 5, 0, 1.0)))
    }
}
