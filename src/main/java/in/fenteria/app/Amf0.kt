/*
 * AMF0, the value encoding of RTMP command and data messages. Writer builds a payload value by
 * value; the readers pull the command name, transaction id and createStream's stream id out of a
 * server reply, stepping over any value kind the server puts before them.
 */
package `in`.fenteria.app

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object Amf0 {
    private const val NUMBER = 0x00
    private const val BOOLEAN = 0x01
    private const val STRING = 0x02
    private const val OBJECT = 0x03
    private const val NULL = 0x05
    private const val UNDEFINED = 0x06
    private const val REFERENCE = 0x07
    private const val ECMA_ARRAY = 0x08
    private const val OBJECT_END = 0x09
    private const val STRICT_ARRAY = 0x0A
    private const val DATE = 0x0B
    private const val LONG_STRING = 0x0C

    class Writer {
        private val out = ByteArrayOutputStream()

        fun string(s: String) { out.write(STRING); utf8(s) }
        fun number(d: Double) { out.write(NUMBER); out.write(ByteBuffer.allocate(8).putDouble(d).array()) }
        fun nullValue() { out.write(NULL) }
        fun objectStart() { out.write(OBJECT) }
        fun propString(key: String, s: String) { utf8(key); string(s) }
        fun propNumber(key: String, d: Double) { utf8(key); number(d) }
        fun propBool(key: String, b: Boolean) { utf8(key); out.write(BOOLEAN); out.write(if (b) 1 else 0) }
        /** ECMA array header with its 32-bit count; properties and [objectEnd] follow. */
        fun ecmaStart(count: Int) { out.write(ECMA_ARRAY); out.write(ByteBuffer.allocate(4).putInt(count).array()) }
        /** The empty key and the end marker that close an object or ECMA array. */
        fun objectEnd() { out.write(0); out.write(0); out.write(OBJECT_END) }
        fun bytes(): ByteArray = out.toByteArray()

        // A 16-bit big-endian length, then the UTF-8 bytes: the form of strings and keys.
        private fun utf8(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            out.write(b.size ushr 8 and 0xFF); out.write(b.size and 0xFF); out.write(b)
        }
    }

    /** The command name: the payload's first value when it is a string, else null. */
    fun readFirstString(payload: ByteArray): String? = values(payload, 1).firstOrNull() as? String

    /** The transaction id, the number after the command name; 0 when absent. */
    fun readTxn(payload: ByteArray): Double = values(payload, 2).getOrNull(1) as? Double ?: 0.0

    /** createStream's stream id: name, transaction id, command object, then the id; 0 when absent. */
    fun readStreamId(payload: ByteArray): Int = (values(payload, 4).getOrNull(3) as? Double)?.toInt() ?: 0

    /**
     * Reads up to [max] top-level values: numbers as Double, strings as String, anything else as
     * Unit. Reading stops at the first value it cannot read, keeping those before it.
     */
    private fun values(payload: ByteArray, max: Int): List<Any> {
        val buf = ByteBuffer.wrap(payload)
        val out = ArrayList<Any>()
        try {
            while (out.size < max && buf.hasRemaining()) out.add(value(buf) ?: break)
        } catch (_: RuntimeException) {
            // Truncated or malformed: the values read so far stand.
        }
        return out
    }

    // One value of any kind; null for a marker this reader does not know.
    private fun value(buf: ByteBuffer): Any? = when (buf.get().toInt() and 0xFF) {
        NUMBER -> buf.double
        BOOLEAN -> { buf.get(); Unit }
        STRING -> utf8(buf, buf.short.toInt() and 0xFFFF)
        LONG_STRING -> utf8(buf, buf.int)
        OBJECT -> { properties(buf); Unit }
        ECMA_ARRAY -> { buf.int; properties(buf); Unit }
        STRICT_ARRAY -> { repeat(buf.int) { value(buf) ?: throw IllegalArgumentException() }; Unit }
        NULL, UNDEFINED -> Unit
        REFERENCE -> { buf.short; Unit }
        DATE -> { buf.double; buf.short; Unit }
        else -> null
    }

    // Key/value pairs up to the empty key and the end marker.
    private fun properties(buf: ByteBuffer) {
        while (true) {
            val keyLen = buf.short.toInt() and 0xFFFF
            if (keyLen == 0 && buf.get(buf.position()).toInt() == OBJECT_END) { buf.get(); return }
            utf8(buf, keyLen)
            value(buf) ?: throw IllegalArgumentException()
        }
    }

    private fun utf8(buf: ByteBuffer, len: Int): String {
        require(len in 0..buf.remaining())
        val b = ByteArray(len)
        buf.get(b)
        return String(b, Charsets.UTF_8)
    }
}
