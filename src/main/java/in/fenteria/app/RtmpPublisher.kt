/*
 * Publishes a live H.264 and AAC stream over RTMP, optionally inside TLS. connect() opens the
 * socket, runs the handshake and the connect, createStream and publish exchange on the calling
 * thread, then hands the input side to a daemon reader thread that answers pings, acknowledges
 * received bytes and watches for a failed publish. Callers then push metadata, the video and audio
 * sequence headers and encoded frames, and every outgoing message from any thread goes through
 * writeMessage under one lock, split into chunks. Incoming chunks are reassembled per chunk stream
 * in readMessage, and close() resets all of that state so the same instance can connect again.
 */
package `in`.fenteria.app

import java.io.DataOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Minimal RTMP/(S) client tuned for YouTube live ingest (rtmp://a.rtmp.youtube.com/live2).
 * Implements: handshake, chunked message framing, connect, createStream, publish,
 * then streaming of AVC (H.264) video and AAC audio via FLV tag messages.
 */
class RtmpPublisher(
    private val host: String = "a.rtmp.youtube.com",
    private val port: Int = 1935,
    private val useTls: Boolean = false,
    private val app: String = "live2"
) {
    /**
     * Set together in connect and nulled together in close; once output is null, writeMessage
     * returns without writing anything.
     */
    private var socket: Socket? = null
    private var output: DataOutputStream? = null
    private var input: InputStream? = null

    /**
     * Largest payload slice put in one outgoing chunk, announced by sendSetChunkSize before any
     * command; a 10000-byte message goes out as 4096 + 4096 + 1808 bytes.
     */
    private val chunkSize = 4096
    /**
     * Message stream id taken from the createStream _result; publish, metadata and media messages
     * carry it, and connect treats a value still at 0 as failure.
     */
    private var streamId = 0

    /**
     * Status fields are volatile because connect, the reader thread and writeMessage change them
     * while other threads poll them.
     */
    @Volatile var connected = false
        private set
    @Volatile var lastError: String = ""
        private set
    @Volatile var videoFramesSent = 0L
        private set
    @Volatile var audioFramesSent = 0L
        private set
    @Volatile var videoSeqSent = false
        private set
    @Volatile var audioSeqSent = false
        private set
    @Volatile var bytesSent = 0L
        private set
    /**
     * Set from the server's Window Acknowledgement Size message; while it stays 0, maybeSendAck
     * sends nothing.
     */
    @Volatile private var windowAckSize = 0L
    /**
     * Exceptions thrown by either callback are swallowed in log and step, so a failing listener
     * cannot abort the protocol exchange.
     */
    var logCallback: ((String) -> Unit)? = null
    // User-facing connection steps.
    var stepCallback: ((String) -> Unit)? = null
    /**
     * Progress messages go to both the log and the user-facing step callback.
     */
    private fun step(msg: String) {
        log(msg)
        try { stepCallback?.invoke(msg) } catch (_: Throwable) {}
    }
    /**
     * True only from a successful connect until close; the reader loops while it is set, and it
     * tells an intentional close apart from a dropped connection.
     */
    @Volatile private var running = false
    private var readerThread: Thread? = null

    private fun log(msg: String) {
        try { logCallback?.invoke(msg) } catch (_: Throwable) {}
    }

    /**
     * Blocks the calling thread through socket connect, handshake and command exchange; returns
     * true once media may be sent, or stores a readable message in lastError, closes everything
     * and returns false.
     */
    fun connect(rawKey: String): Boolean {
        val streamKey = sanitizeKey(rawKey)
        val scheme = if (useTls) "rtmps" else "rtmp"
        return try {
            log("connect started: $scheme://$host:$port/$app keyLen=${streamKey.length}")
            // Checked after sanitizing, so a key made only of whitespace or slashes fails here
            // before any network work.
            if (streamKey.isEmpty()) throw Exception("Stream key is empty")
            val s = if (useTls) {
                // HTTPS identification makes the TLS handshake check the certificate against host.
                (SSLSocketFactory.getDefault().createSocket() as SSLSocket).apply {
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                }
            } else {
                Socket()
            }
            // 15 s limit for the TCP connect; the 10 s read timeout makes each setup read throw
            // SocketTimeoutException instead of hanging, which friendlyError turns into a message.
            s.connect(InetSocketAddress(host, port), 15000)
            s.soTimeout = 10000
            s.tcpNoDelay = true
            try { s.keepAlive = true } catch (_: Exception) {}
            try { s.sendBufferSize = 256 * 1024 } catch (_: Exception) {}
            socket = s
            output = DataOutputStream(s.getOutputStream())
            input = s.getInputStream()

            log("socket connected, handshaking…")
            handshake()
            step("Handshake complete")
            // Tell the server our chunk size
            sendSetChunkSize()

            // Commands go out in a fixed order: chunk size, connect as transaction 1, and
            // createStream as transaction 2 only after connect's _result arrives.
            sendConnect()
            log("connect command sent, waiting for response…")
            // Wait for connect _result, then createStream, _result, then publish onStatus.
            var gotConnect = false
            var createSent = false
            // The 20 s deadline is checked between messages only; a single read can still block
            // until the socket timeout, and that exception escapes to the catch below.
            val deadline = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < deadline) {
                val msg = readMessage() ?: throw Exception("Server closed the connection during connect")
                // Protocol control messages are applied first, so a server chunk-size change takes
                // effect before the next chunk is read.
                handleProtocolMessage(msg)
                // Types 20 and 17 are the AMF0 and AMF3 command messages, the only ones carrying
                // _result, _error or onStatus.
                if (msg.type == 20 || msg.type == 17) {
                    val name = Amf0.readFirstString(msg.payload).orEmpty()
                    log("server command: $name ${extractCode(msg.payload)}")
                    when (name) {
                        "_result" -> {
                            // Transaction 1 answers connect and transaction 2 answers
                            // createStream; createSent keeps a repeated txn 1 reply from sending
                            // createStream twice.
                            val txn = Amf0.readTxn(msg.payload)
                            if (txn == 1.0 && !createSent) {
                                gotConnect = true
                                step("Connected")
                                sendCreateStream()
                                createSent = true
                            } else if (txn == 2.0) {
                                streamId = Amf0.readStreamId(msg.payload)
                                log("createStream _result, streamId=$streamId")
                                break
                            }
                        }
                        "_error" -> throw Exception("YouTube rejected the connection (_error) — check the key/app")
                    }
                }
            }
            // Both replies are required; leaving the loop by deadline without them ends the
            // attempt.
            if (!gotConnect || streamId == 0) throw Exception("RTMP connect/createStream failed — no response from server")

            sendPublish(streamKey)
            log("publish sent (keyLen=${streamKey.length}), waiting for onStatus…")
            // Short wait for Publish.Start (if not seen, continue anyway).
            var publishOk = false
            // Unlike the first loop, a read timeout here just ends the wait, because a missing
            // Publish.Start is tolerated.
            val pubDeadline = System.currentTimeMillis() + 8000
            while (System.currentTimeMillis() < pubDeadline) {
                val msg = try { readMessage() } catch (e: java.net.SocketTimeoutException) { break }
                    ?: throw Exception("Server closed the connection at publish — the stream key may be wrong; copy it again from Studio")
                handleProtocolMessage(msg)
                if (msg.type == 20 || msg.type == 17) {
                    val name = Amf0.readFirstString(msg.payload).orEmpty()
                    val code = extractCode(msg.payload)
                    log("server command: $name $code")
                    if (name == "onStatus") {
                        when {
                            code.contains("Publish.Start") -> {
                                publishOk = true
                                break
                            }
                            // Only these status codes fail the connect; other onStatus codes are
                            // logged and the wait continues.
                            code.contains("BadName") || code.contains("BadStream") ||
                                code.contains("Publish.Failed") ->
                                throw Exception("Stream key looks wrong — copy it again from Studio")
                        }
                    } else if (name == "_error") {
                        throw Exception("YouTube rejected publish — check the key")
                    }
                }
            }
            if (!publishOk) log("onStatus Publish.Start not received (8s) — socket is open, sending media")

            // Switch to blocking reads for a live publish stream, then start background reader
            // that services server chunk-size updates, acks, pings, and stops media if YouTube
            // reports a rejected/dropped publish stream.
            try { socket?.soTimeout = 0 } catch (_: Exception) {}
            // Read timeout is cleared first so quiet periods do not end the reader, and both flags
            // are set before startReader so its loop runs at all.
            connected = true
            running = true
            startReader()

            step("Published — streaming to YouTube")
            log("CONNECTED ($scheme)")
            true
        } catch (e: Exception) {
            // Every failure path closes the socket and resets state, so a later connect starts
            // clean.
            lastError = friendlyError(e)
            log("connect FAIL ($scheme): ${e.javaClass.simpleName}: ${e.message}")
            close()
            false
        }
    }

    /**
     * Decodes as ISO-8859-1 so every byte maps to one char, then returns the first status code
     * found, e.g. "[NetStream.Publish.Start]", or "" when none is present.
     */
    private fun extractCode(payload: ByteArray): String {
        val s = String(payload, Charsets.ISO_8859_1)
        val m = Regex("(NetConnection|NetStream)\\.[A-Za-z.]+").find(s)
        return if (m != null) "[${m.value}]" else ""
    }

    /**
     * Maps network exception types to readable text and otherwise falls back to the exception
     * message.
     */
    private fun friendlyError(e: Exception): String = when (e) {
        is java.net.SocketTimeoutException -> "YouTube isn't responding — network or port may be blocked"
        is java.net.UnknownHostException -> "Internet/DNS problem — check your connection"
        is java.net.ConnectException -> "Couldn't reach YouTube — check your connection"
        else -> e.message ?: "RTMP error"
    }

    // --- protocol message handling for messages we receive ---
    @Volatile private var inChunkSize = 128
    /**
     * Counts every byte taken from the socket by readByteCounted and readFully; lastAckSent holds
     * that count at the last acknowledgement.
     */
    private var bytesReceived = 0L
    private var lastAckSent = 0L
    /**
     * Called from both connect loops and the reader thread; types 1, 4, 5 and 6 are handled and
     * others pass through, but the ack check runs after every message.
     */
    private fun handleProtocolMessage(msg: Msg) {
        when (msg.type) {
            0x01 -> { // Set Chunk Size
                if (msg.payload.size >= 4) {
                    // Top bit cleared, so payload 00 00 10 00 gives 4096; a zero value leaves the
                    // current size unchanged.
                    val v = ByteBuffer.wrap(msg.payload).order(ByteOrder.BIG_ENDIAN).int and 0x7fffffff
                    if (v > 0) { inChunkSize = v; log("server chunk size = $v") }
                }
            }
            0x04 -> { // User Control (e.g. PingRequest -> PingResponse)
                val p = msg.payload
                if (p.size >= 2) {
                    // Event type is the first two payload bytes, big-endian.
                    val ev = ((p[0].toInt() and 0xff) shl 8) or (p[1].toInt() and 0xff)
                    log("server user-control event=$ev")
                    if (ev == 6 && p.size >= 6) { // Ping Request -> reply Pong
                        val resp = ByteArray(6)
                        resp[0] = 0; resp[1] = 7
                        System.arraycopy(p, 2, resp, 2, 4)
                        // Reply goes on chunk stream 2 with message stream 0, the protocol control
                        // channel.
                        writeMessage(2, 0, 0x04, resp)
                    }
                }
            }
            0x05 -> { // Window Acknowledgement Size
                if (msg.payload.size >= 4) {
                    // Read as unsigned 32-bit so a large window is not negative.
                    windowAckSize = ByteBuffer.wrap(msg.payload).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xffffffffL
                    log("server window ack = $windowAckSize")
                }
            }
            0x06 -> { // Set Peer Bandwidth -> reply with Window Ack Size
                if (msg.payload.size >= 4) {
                    val v = ByteBuffer.wrap(msg.payload).order(ByteOrder.BIG_ENDIAN).int
                    log("server peer bandwidth = $v")
                    // The bandwidth value is echoed back as our window acknowledgement size.
                    writeMessage(2, 0, 0x05, ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(v).array())
                }
            }
        }
        // Acknowledge received bytes once we cross the server's window.
        maybeSendAck()
    }

    /**
     * With a window of 2500000, bytesReceived 2600000 and lastAckSent 0, it sends an ack carrying
     * 2600000 and records it; the next one waits until another full window arrives.
     */
    private fun maybeSendAck() {
        val w = windowAckSize
        if (w > 0 && bytesReceived - lastAckSent >= w) {
            val b = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(bytesReceived.toInt()).array()
            writeMessage(2, 0, 0x03, b)
            lastAckSent = bytesReceived
        }
    }

    /**
     * From here on only this thread reads the socket; media writes from other threads share the
     * output through writeLock.
     */
    private fun startReader() {
        readerThread = Thread(Runnable {
            try {
                while (running) {
                    val msg = readMessage() ?: break
                    handleProtocolMessage(msg)
                    if (msg.type == 20 || msg.type == 17) {
                        val name = Amf0.readFirstString(msg.payload).orEmpty()
                        val code = extractCode(msg.payload)
                        if (name.isNotEmpty()) log("server command: $name $code")
                        // Only these two codes stop the reader; other commands are logged and
                        // ignored.
                        if (code.contains("BadName") || code.contains("Publish.Failed")) {
                            lastError = "Stream key looks wrong — copy it again from Studio"
                            log("server stopped publish: $code")
                            break
                        }
                    }
                }
                // running is still true only when the stream ended without close() being called.
                if (running) log("reader: server closed the connection")
            } catch (e: Exception) {
                if (running) log("reader stopped: ${e.javaClass.simpleName}: ${e.message}")
            }
            // Closing the socket on an unexpected end makes pending and later writes fail;
            // connected is cleared on every exit path so pollers see the loss.
            if (running) { log("connection lost — will reconnect"); try { socket?.close() } catch (_: Exception) {} }
            connected = false
        }).apply { isDaemon = true; start() }
    }

    /** Strip everything except the raw key: drop a pasted "live2/" prefix,
     *  whitespace, and stray slashes. */
    companion object {
        /**
         * Takes whatever follows the first "live2/", removes all whitespace and trims slashes: "
         * live2/ab cd/ " becomes "abcd".
         */
        fun sanitizeKey(raw: String): String {
            var k = raw.trim()
            val p = k.indexOf("live2/")
            if (p >= 0) k = k.substring(p + "live2/".length)
            return k.replace(Regex("\\s+"), "").trim('/')
        }
    }

    /**
     * running is cleared before the socket is closed, so the reader's blocked read fails without
     * logging a lost connection; all counters and chunk state return to their initial values for
     * the next connect.
     */
    fun close() {
        running = false
        connected = false
        try { socket?.close() } catch (_: Exception) {}
        socket = null; output = null; input = null
        videoSeqSent = false; audioSeqSent = false; seqMissLogged = false
        inChunkSize = 128; windowAckSize = 0L; bytesReceived = 0L; lastAckSent = 0L
        epochMs = -1L; lastVideoTs = 0; lastAudioTs = 0
        chunkStates.clear()
    }

    // --- handshake (simple, no digest) ---
    private fun handshake() {
        // Plain handshake: C0 and C1 out, S0, S1 and S2 in, then C2; no digest is computed or
        // checked.
        val o = output!!; val i = input!!
        o.writeByte(0x03) // C0
        val c1 = ByteArray(1536)
        java.util.Random().nextBytes(c1)
        ByteBuffer.wrap(c1).order(ByteOrder.BIG_ENDIAN).apply {
            // C1 carries the low 32 bits of the wall clock at offset 0 and zero at offset 4, with
            // random bytes after.
            putInt(0, (System.currentTimeMillis() and 0xffffffffL).toInt())
            putInt(4, 0)
        }
        o.write(c1); o.flush()
        val s0 = i.read()
        // S0 must carry the same version byte sent in C0.
        if (s0 != 0x03) throw Exception("Invalid RTMP handshake S0: $s0")
        val s1 = readFully(1536)
        readFully(1536) // S2 unused
        // C2 echoes S1 unchanged, which completes the handshake from our side.
        o.write(s1); o.flush() // C2 = echo S1
    }

    /** Announce our outgoing chunk size so the server accepts larger messages. */
    private fun sendSetChunkSize() {
        // Type 1 message on the control chunk stream, carrying chunkSize as a 32-bit big-endian
        // value.
        writeMessage(2, 0, 0x01, ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(chunkSize).array())
    }

    // --- RTMP commands ---
    private fun sendConnect() {
        // Transaction id 1 here is what connect matches against the first _result.
        val b = Amf0.Writer()
        b.string("connect"); b.number(1.0)
        b.objectStart()
        b.propString("app", app)
        b.propString("type", "nonprivate")
        b.propString("flashVer", "FMLE/3.0 (compatible; FenteRia)")
        // tcUrl is built from scheme, host and app; the port is not included.
        b.propString("tcUrl", "${if (useTls) "rtmps" else "rtmp"}://$host/$app")
        b.propNumber("capabilities", 239.0)
        b.propNumber("audioCodecs", 3575.0)
        b.propNumber("videoCodecs", 252.0)
        b.propNumber("videoFunction", 1.0)
        b.propNumber("objectEncoding", 0.0)
        b.objectEnd()
        // Chunk stream 3 on message stream 0, type 0x14 (AMF0 command).
        writeMessage(3, 0, 0x14, b.bytes())
    }

    private fun sendCreateStream() {
        val b = Amf0.Writer()
        // Transaction 2 matches the _result that yields streamId; the null is the empty command
        // object.
        b.string("createStream"); b.number(2.0); b.nullValue()
        writeMessage(3, 0, 0x14, b.bytes())
    }

    private fun sendPublish(streamKey: String) {
        val b = Amf0.Writer()
        // Transaction 0, null command object, then the key and the publishing type "live".
        b.string("publish"); b.number(0.0); b.nullValue()
        b.string(streamKey); b.string("live")
        writeMessage(8, streamId, 0x14, b.bytes())
    }

    /** FLV-style onMetaData AMF0 object. */
    fun sendMetadata(width: Int, height: Int, videoKbps: Int, audioKbps: Int, fps: Int) {
        // Must follow connect because the message carries streamId; sent once as a data message
        // rather than per frame.
        val b = Amf0.Writer()
        // The array count of 10 matches the ten properties written below.
        b.string("@setDataFrame"); b.string("onMetaData"); b.ecmaStart(10)
        b.propNumber("width", width.toDouble())
        b.propNumber("height", height.toDouble())
        b.propNumber("videodatarate", videoKbps.toDouble())
        b.propNumber("framerate", fps.toDouble())
        b.propNumber("videocodecid", 7.0)
        b.propNumber("audiodatarate", audioKbps.toDouble())
        b.propNumber("audiosamplerate", 44100.0)
        b.propNumber("audiosamplesize", 16.0)
        b.propNumber("audiocodecid", 10.0)
        b.propBool("stereo", true)
        b.objectEnd()
        // Chunk stream 4 with type 0x12 (AMF0 data) and timestamp 0.
        writeMessage(4, streamId, 0x12, b.bytes(), /*timestamp*/0)
        log("onMetaData sent (${width}x$height, ${videoKbps}kbps, ${fps}fps)")
    }

    /** Pull Annex-B NAL units out of an Annex-B elementary stream. */
    private fun extractNals(d: ByteArray): List<ByteArray> {
        // Splits on 3- or 4-byte start codes: 00 00 00 01 67 … 00 00 01 68 … yields two NALs
        // beginning 67 and 68.
        val out = ArrayList<ByteArray>()
        var i = 0
        while (i < d.size) {
            val sc = startCodeLen(d, i)
            // Bytes before the first start code are skipped one at a time.
            if (sc == 0) { i++; continue }
            val start = i + sc
            var end = d.size
            var j = start
            while (j < d.size) {
                if (startCodeLen(d, j) > 0) { end = j; break }
                j++
            }
            if (end > start) out.add(d.copyOfRange(start, end))
            i = end
        }
        // Input with no start code at all is returned whole as a single NAL.
        if (out.isEmpty() && d.isNotEmpty()) out.add(d)
        return out
    }

    /**
     * Builds the decoder configuration record with one SPS and one PPS; callers make sure sps has
     * at least 4 bytes, since bytes 1 to 3 are read.
     */
    private fun buildAvcC(sps: ByteArray, pps: ByteArray): ByteArray {
        val avcC = java.io.ByteArrayOutputStream()
        avcC.write(0x01)
        // Profile, compatibility flags and level are copied from the SPS bytes after its one-byte
        // NAL header.
        avcC.write(sps[1].toInt()); avcC.write(sps[2].toInt()); avcC.write(sps[3].toInt())
        avcC.write(0xFF) // 4-byte NAL length
        avcC.write(0xE1) // 1 SPS
        // SPS and PPS lengths are written as 16-bit big-endian prefixes.
        avcC.write((sps.size shr 8) and 0xFF); avcC.write(sps.size and 0xFF)
        avcC.write(sps)
        avcC.write(0x01) // 1 PPS
        avcC.write((pps.size shr 8) and 0xFF); avcC.write(pps.size and 0xFF)
        avcC.write(pps)
        return avcC.toByteArray()
    }

    /**
     * AVC packet type 0 with zero composition time marks a sequence header; setting videoSeqSent
     * stops sendVideoFrame from searching keyframes for SPS/PPS.
     */
    private fun sendAvcSeqHeader(sps: ByteArray, pps: ByteArray) {
        val payload = java.io.ByteArrayOutputStream()
        payload.write(0x17) // keyframe + AVC
        payload.write(0x00); payload.write(0); payload.write(0); payload.write(0)
        payload.write(buildAvcC(sps, pps))
        writeMessage(6, streamId, 0x09, payload.toByteArray(), 0)
        videoSeqSent = true
        log("video sequence header sent (SPS ${sps.size}B, PPS ${pps.size}B)")
    }

    /** Build AVCDecoderConfigurationRecord from Annex-B SPS/PPS (CSD) and send it. */
    fun sendVideoSequenceHeader(csd0: ByteArray, csd1: ByteArray) {
        // Both buffers are searched together, so SPS and PPS may arrive in either one; the first
        // NAL of each type wins, by its low five header bits.
        val nals = extractNals(csd0) + extractNals(csd1)
        val sps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 7 }
        val pps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 8 }
        // Nothing is sent on a miss; sendVideoFrame retries the extraction on each incoming frame
        // until it succeeds.
        if (sps == null || pps == null || sps.size < 4) {
            log("SPS/PPS not found in csd (nals=${nals.size}) — will extract from keyframe")
            return
        }
        sendAvcSeqHeader(sps, pps)
    }

    // Per-stream timestamp base + monotonic guard. RTMP timestamps are 32-bit ms;
    // presentation times minus the first sample give a zero-based,
    // never-decreasing sequence.
    private var epochMs: Long = -1
    private var lastVideoTs = 0
    private var lastAudioTs = 0
    /**
     * epochMs is shared, so audio and video count from the same first sample: first pts 5000 gives
     * 0, video 5033 gives 33, audio 5020 gives 20, and a later video pts 5030 is clamped to 33.
     */
    private fun normTs(ptsMs: Long, video: Boolean): Int {
        if (epochMs < 0) epochMs = ptsMs
        var t = (ptsMs - epochMs).toInt()
        if (t < 0) t = 0
        if (video) { if (t < lastVideoTs) t = lastVideoTs; lastVideoTs = t }
        else { if (t < lastAudioTs) t = lastAudioTs; lastAudioTs = t }
        return t
    }

    /**
     * Limits the dropped-frame message to one per connection; close() resets it.
     */
    private var seqMissLogged = false

    /** Send one encoded H.264 access unit (Annex-B bytes) as FLV video tags. */
    fun sendVideoFrame(nalData: ByteArray, ptsMs: Long, keyFrame: Boolean) {
        // Frames arriving before any sequence header are dropped until one frame contains both SPS
        // and PPS, which then becomes the header.
        if (!videoSeqSent) {
            // Sequence header wasn't available up front — extract SPS/PPS from the keyframe itself.
            val nals = extractNals(nalData)
            val sps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 7 }
            val pps = nals.firstOrNull { (it[0].toInt() and 0x1F) == 8 }
            if (sps == null || pps == null || sps.size < 4) {
                if (!seqMissLogged) { log("video frame dropped: sequence header not sent yet (waiting for SPS/PPS)"); seqMissLogged = true }
                return
            }
            sendAvcSeqHeader(sps, pps)
        }
        val payload = java.io.ByteArrayOutputStream()
        // 0x17 or 0x27 set keyframe or inter frame with AVC; the three zero bytes are a
        // composition time of 0.
        payload.write(if (keyFrame) 0x17 else 0x27)
        payload.write(0x01) // AVC NALU
        payload.write(0); payload.write(0); payload.write(0)
        var wrote = 0
        for (nal in extractNals(nalData)) {
            val t = nal[0].toInt() and 0x1F
            // Types 7, 8 and 9 are SPS, PPS and access unit delimiter, so a frame of AUD, SPS, PPS
            // and IDR puts only the IDR into the payload.
            if (t == 7 || t == 8 || t == 9) continue // SPS/PPS handled in seq header
            // 4-byte big-endian length prefixes match the length size declared in the avcC record.
            payload.write((nal.size shr 24) and 0xFF)
            payload.write((nal.size shr 16) and 0xFF)
            payload.write((nal.size shr 8) and 0xFF)
            payload.write(nal.size and 0xFF)
            payload.write(nal)
            wrote++
        }
        // When only skipped NALs were present, no message is sent and no frame is counted.
        if (wrote == 0) return
        writeMessage(6, streamId, 0x09, payload.toByteArray(), normTs(ptsMs, true))
        videoFramesSent++
    }

    /** Send AAC sequence header: 2-byte AudioSpecificConfig. If a 7-byte ADTS header is given, build the ASC from it. */
    fun sendAudioSequenceHeader(asc: ByteArray) {
        // A 2-byte ASC passes through unchanged; only input that starts with the ADTS syncword is
        // parsed.
        var cfg = asc
        // Detect ADTS (syncword 0xFFF) and derive AudioSpecificConfig bytes 1-2.
        if (cfg.size >= 7 && (cfg[0].toInt() and 0xFF) == 0xFF && (cfg[1].toInt() and 0xF0) == 0xF0) {
            val profile = ((cfg[2].toInt() shr 6) and 0x03) + 1         // audioObjectType
            val srIdx = (cfg[2].toInt() shr 2) and 0x0F
            val ch = ((cfg[2].toInt() and 0x01) shl 2) or ((cfg[3].toInt() shr 6) and 0x03)
            // ASC bits are 5 for object type, 4 for frequency index and 4 for channels; profile
            // bits 01, index 3 and 2 channels give 0x1190.
            val v = (profile shl 11) or (srIdx shl 7) or (ch shl 3)
            cfg = byteArrayOf((v shr 8).toByte(), (v and 0xFF).toByte())
            log("ASC built from ADTS: " + cfg.joinToString("") { "%02x".format(it) })
        }
        if (cfg.isEmpty()) cfg = byteArrayOf(0x12, 0x10) // AAC-LC, 44100, stereo fallback
        val payload = java.io.ByteArrayOutputStream()
        payload.write(0xAF) // AAC
        payload.write(0x00) // sequence header
        payload.write(cfg)
        // Chunk stream 4 with type 0x08 (audio) and timestamp 0; audioSeqSent then unblocks
        // sendAudioFrame.
        writeMessage(4, streamId, 0x08, payload.toByteArray(), 0)
        audioSeqSent = true
        log("audio sequence header sent (ASC ${cfg.size}B)")
    }

    /** Send one raw AAC frame as FLV audio tags. */
    fun sendAudioFrame(aacData: ByteArray, ptsMs: Long) {
        // Frames sent before the ASC are silently dropped and not counted.
        if (!audioSeqSent) return
        val payload = java.io.ByteArrayOutputStream()
        payload.write(0xAF)
        payload.write(0x01) // raw AAC
        payload.write(aacData)
        writeMessage(4, streamId, 0x08, payload.toByteArray(), normTs(ptsMs, false))
        audioFramesSent++
    }

    /**
     * Returns 4 for 00 00 00 01, 3 for 00 00 01, and 0 otherwise or when too few bytes remain.
     */
    private fun startCodeLen(d: ByteArray, i: Int): Int {
        if (i + 4 <= d.size && d[i].toInt() == 0 && d[i + 1].toInt() == 0 &&
            d[i + 2].toInt() == 0 && d[i + 3].toInt() == 1) return 4
        if (i + 3 <= d.size && d[i].toInt() == 0 && d[i + 1].toInt() == 0 &&
            d[i + 2].toInt() == 1) return 3
        return 0
    }

    // --- chunked message framing ---
    private val writeLock = Any()

    /**
     * Holds writeLock for the whole message, so pongs and acks from the reader thread never
     * interleave their chunks with a media message's chunks.
     */
    private fun writeMessage(csid: Int, msgStreamId: Int, type: Int, payload: ByteArray, timestamp: Int = 0) {
        synchronized(writeLock) {
            val o = output ?: return
            var offset = 0
            var first = true
            // Timestamps at or above 0xFFFFFF put 0xFFFFFF in the 24-bit field and the full value
            // in 4 extra bytes.
            val ext = timestamp >= 0xFFFFFF
            try {
                // The first flag makes an empty payload still emit one header chunk; the
                // zero-length check then ends the loop.
                while (offset < payload.size || first) {
                    val chunkLen = minOf(payload.size - offset, chunkSize)
                    if (first) {
                        // fmt 0 in the top two bits with the csid in the low six, so only chunk
                        // stream ids below 64 fit; the ids used here are 2 to 8.
                        o.write((0x00 or csid) and 0xFF)            // fmt 0
                        writeInt24(o, if (ext) 0xFFFFFF else timestamp)
                        writeInt24(o, payload.size)
                        o.write(type and 0xFF)
                        writeInt32LE(o, msgStreamId)
                        if (ext) writeInt32BE(o, timestamp)
                    } else {
                        // Continuation chunks use a one-byte fmt 3 header and reuse the first
                        // chunk's header fields.
                        o.write((0xC0 or csid) and 0xFF)            // fmt 3
                        if (ext) writeInt32BE(o, timestamp)
                    }
                    o.write(payload, offset, chunkLen)
                    offset += chunkLen
                    first = false
                    if (chunkLen == 0) break
                }
                // bytesSent counts payload bytes only, not chunk headers.
                o.flush(); bytesSent += payload.size
            } catch (e: java.io.IOException) {
                // Write errors are not rethrown; connected turns false and the socket is closed,
                // which callers can poll.
                if (connected || running) log("write fail: ${e.javaClass.simpleName}: ${e.message} — connection dead")
                connected = false
                try { socket?.close() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Low 24 bits, big-endian, as used for chunk timestamps and message lengths.
     */
    private fun writeInt24(o: DataOutputStream, v: Int) {
        o.write((v shr 16) and 0xFF); o.write((v shr 8) and 0xFF); o.write(v and 0xFF)
    }
    /**
     * Message stream id is the one little-endian field in the chunk header.
     */
    private fun writeInt32LE(o: DataOutputStream, v: Int) {
        o.write(v and 0xFF); o.write((v shr 8) and 0xFF); o.write((v shr 16) and 0xFF); o.write((v shr 24) and 0xFF)
    }
    private fun writeInt32BE(o: DataOutputStream, v: Int) {
        o.write((v shr 24) and 0xFF); o.write((v shr 16) and 0xFF); o.write((v shr 8) and 0xFF); o.write(v and 0xFF)
    }

    // --- reading incoming messages ---
    private class Msg(val type: Int, val payload: ByteArray)

    /**
     * Per-chunk-stream header and reassembly buffer; complete decides whether the next fmt 3 chunk
     * starts a new message or continues the current one.
     */
    private class ChunkState(
        var timestamp: Int = 0,
        var msgLen: Int = 0,
        var msgType: Int = 0,
        var msgStreamId: Int = 0,
        var extTs: Boolean = false,
        var complete: Boolean = true,
        var buf: java.io.ByteArrayOutputStream = java.io.ByteArrayOutputStream()
    )
    /**
     * Keyed by chunk stream id, used by connect's loops and then the reader thread, and cleared by
     * close.
     */
    private val chunkStates = LinkedHashMap<Int, ChunkState>()

    /**
     * Counts only bytes actually read, so an end-of-stream -1 does not raise the ack total.
     */
    private fun readByteCounted(i: InputStream): Int {
        val b = i.read()
        if (b >= 0) bytesReceived++
        return b
    }

    // Reassembles incoming chunked messages (handles fmt 0/1/2/3 + multi-chunk).
    private fun readMessage(): Msg? {
        // Loops over chunks, possibly interleaved across chunk streams, until one message is
        // complete; returns null on end of stream at a chunk boundary.
        val i = input ?: return null
        while (true) {
            val b0 = readByteCounted(i)
            if (b0 < 0) return null
            val fmt = (b0 shr 6) and 0x03
            var csid = b0 and 0x3F
            when (csid) {
                // Id 0 means one more byte plus 64 (byte 10 gives 74); id 1 means two bytes, low
                // byte first, plus 64.
                0 -> csid = readByteCounted(i) + 64
                1 -> { val b1 = readByteCounted(i); val b2 = readByteCounted(i); csid = (b1 or (b2 shl 8)) + 64 }
            }
            val st = chunkStates.getOrPut(csid) { ChunkState() }
            when (fmt) {
                // fmt 0 carries a full header with an absolute timestamp and starts a new message.
                0 -> {
                    st.timestamp = readInt24(i)
                    st.msgLen = readInt24(i)
                    st.msgType = readByteCounted(i)
                    st.msgStreamId = readInt32LE(i)
                    st.extTs = st.timestamp == 0xFFFFFF
                    if (st.extTs) st.timestamp = readInt32BE(i)
                    st.buf.reset(); st.complete = false
                }
                // fmt 1 adds a timestamp delta and new length and type but keeps the previous
                // message stream id.
                1 -> {
                    val delta = readInt24(i)
                    st.msgLen = readInt24(i)
                    st.msgType = readByteCounted(i)
                    st.extTs = delta == 0xFFFFFF
                    st.timestamp += if (st.extTs) readInt32BE(i) else delta
                    st.buf.reset(); st.complete = false
                }
                // fmt 2 adds only a delta and reuses length and type from the previous message on
                // this chunk stream.
                2 -> {
                    val delta = readInt24(i)
                    st.extTs = delta == 0xFFFFFF
                    st.timestamp += if (st.extTs) readInt32BE(i) else delta
                    st.buf.reset(); st.complete = false
                }
                3 -> {
                    if (st.extTs) readInt32BE(i) // skip extended timestamp
                    // fmt 3 continues an unfinished message, or repeats the previous header for a
                    // new one.
                    if (st.complete) { st.buf.reset(); st.complete = false }
                }
            }
            // Reads at most one incoming chunk's worth: a 300-byte message with inChunkSize 128
            // arrives as 128, 128 and 44 bytes over three calls of this loop.
            val need = st.msgLen - st.buf.size()
            val take = minOf(need, inChunkSize)
            if (take > 0) st.buf.write(readFully(take))
            // A zero-length message completes at once with an empty payload.
            if (st.msgLen == 0) { st.complete = true; return Msg(st.msgType, ByteArray(0)) }
            if (st.buf.size() >= st.msgLen) {
                st.complete = true
                return Msg(st.msgType, st.buf.toByteArray())
            }
        }
    }

    /**
     * Three bytes combined big-endian into one value.
     */
    private fun readInt24(i: InputStream): Int {
        val a = readByteCounted(i); val b = readByteCounted(i); val c = readByteCounted(i)
        return (a shl 16) or (b shl 8) or c
    }
    private fun readInt32LE(i: InputStream): Int {
        val a = readByteCounted(i); val b = readByteCounted(i); val c = readByteCounted(i); val d = readByteCounted(i)
        return a or (b shl 8) or (c shl 16) or (d shl 24)
    }
    private fun readInt32BE(i: InputStream): Int {
        val a = readByteCounted(i); val b = readByteCounted(i); val c = readByteCounted(i); val d = readByteCounted(i)
        return (a shl 24) or (b shl 16) or (c shl 8) or d
    }
    /**
     * Unlike readMessage, end of stream mid-read throws IOException; every byte read still counts
     * toward acknowledgements.
     */
    private fun readFully(n: Int): ByteArray {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input!!.read(buf, off, n - off)
            if (r < 0) throw java.io.IOException("RTMP stream closed")
            off += r
            bytesReceived += r
        }
        return buf
    }
}
