/*
 * Runs one external command at a time and streams its merged stdout and stderr to page JavaScript
 * callbacks, then reports the exit code. run blocks its caller until the process exits. stop can
 * kill that process from another thread, and the proc field they share is guarded by the instance
 * lock.
 */
package com.jalveren.editor

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.text.Charsets

class Executor(private val ctx: Context, private val workspace: File, private val evalJs: (String) -> Unit) {
    private var proc: Process? = null
    fun run(cmd: List<String>, env: Map<String, String>, cwd: File?) {
        // Starting a new command first kills any process still running.
        synchronized(this) { stop(); proc = null }
        var started: Process? = null
        try {
            val wd = if (cwd != null && cwd.isDirectory) cwd else workspace
            val pb = ProcessBuilder(cmd).directory(wd).redirectErrorStream(true)
            // An explicit PATH in env wins; otherwise the inherited PATH stays.
            val e = pb.environment(); for ((k,v) in env) e[k]=v; e["PATH"]=env["PATH"] ?: e["PATH"]
            // Echoes the command before starting it, cut to its last 160 characters.
            evalJs("window.onRunOutput && window.onRunOutput(\"▶ $ \" + "+JSONObject.quote(cmd.joinToString(" "){ it.replace("\"","'") }.takeLast(160).replace("\n"," "))+")")
            val p = pb.start(); started = p; synchronized(this){ proc=p }
            // Closing stdin makes any read of input by the child hit end of stream at once.
            p.outputStream.close()
            val r = BufferedReader(InputStreamReader(p.inputStream, Charsets.UTF_8))
            val sb = StringBuilder()
            var line: String?
            r.use { while (r.readLine().also { line = it } != null) {
                sb.append(line).append('\n')
                // Output reaches the page in chunks of about 4096 characters, not only at exit.
                if (sb.length >= 4096) flushOut(sb)
            } }
            flushOut(sb)
            val code = try { p.waitFor() } catch (e2:Exception){ -1 }
            evalJs("window.onRunExit && window.onRunExit($code)")
        } catch (ex: Exception) {
            evalJs("window.onRunOutput && window.onRunOutput(${JSONObject.quote("启动失败: " + (ex.message?.replace("\"","'") ?: "未知错误"))})")
            evalJs("window.onRunExit && window.onRunExit(-1)")
        } finally { synchronized(this) { if (proc === started) proc=null } } // a later run may hold the handle by now
    }
    private fun flushOut(sb: StringBuilder) {
        if (sb.isEmpty()) return
        val text = sb.toString(); sb.setLength(0)
        // 借助 JSON 数组对输出文本转义后再交给 JS
        val s = JSONArray().apply { put(text) }.toString().replace("\n","\\n")
        evalJs("window.onRunOutput && window.onRunOutput($s)")
    }
    fun stop() { synchronized(this) { try { proc?.destroyForcibly() } catch (_: Exception){} } }
}
