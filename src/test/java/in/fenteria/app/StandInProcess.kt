/*
 * Test helper: runs one stand-in from stubs/ as `java stubs/Name.java args…` from the repo root,
 * collects the lines it prints (the first one names its address) and stops it on close.
 */
package `in`.fenteria.app

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

class StandInProcess(name: String, vararg args: String) : AutoCloseable {
    val lines = CopyOnWriteArrayList<String>()
    private val proc = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/$name.java", *args)
        .redirectErrorStream(true).start()
    val url: String

    init {
        Thread { proc.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        until(60_000) { lines.isNotEmpty() || !proc.isAlive }
        url = Regex("http://\\S+").find(lines.firstOrNull() ?: "")?.value
            ?: run { close(); error("$name did not start: $lines") }
    }

    override fun close() {
        proc.destroy()
        proc.waitFor()
    }

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }

        /** Polls [ok] every 20 ms until it holds; fails after [ms]. */
        fun until(ms: Long = 20_000, ok: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            while (!ok()) {
                check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
                Thread.sleep(20)
            }
        }
    }
}
