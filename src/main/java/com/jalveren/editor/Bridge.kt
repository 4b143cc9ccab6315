/*
 * Exposes workspace file operations, settings, runtime management, program runs and APK builds to
 * the WebView's JavaScript. Every path argument passes through safe(), which accepts it only
 * inside the directory that workspaceDir() locates once and caches in wsCache. Runs, terminal
 * commands and builds start a background Thread and hand a command list, environment map and
 * working directory to the lazily built Executor. Failures found before that point go straight to
 * the page through evalJs, as window.onRunOutput followed by window.onRunExit(-1). Activity work
 * such as import, export, orientation and finishing is posted to the UI thread with runOnUiThread.
 */
package com.jalveren.editor

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** 暴露给前端 JS 的接口。文件操作仅限工作区目录内。 */
class Bridge(private val activity: MainActivity,
             // 运行输出回调，向 WebView 执行 JS
              internal val evalJs: (String) -> Unit) {

    /**
     * The activity doubles as the Context for preferences, permission checks, storage directories
     * and toasts.
     */
    private val ctx: Context = activity

    /**
     * Created on first use; this one preferences file holds both the page's getSetting/setSetting
     * values and last_android_proj.
     */
    private val prefs by lazy { ctx.getSharedPreferences("neon_settings", Context.MODE_PRIVATE) }
    private val runtime by lazy { RuntimeManager(ctx, BridgeRuntimeEvalJs(this)) }
    /**
     * The Executor receives workspaceDir() once, when it is first created, so a later
     * refreshWorkspace() does not change the directory it was given.
     */
    private val executor by lazy { Executor(ctx, workspaceDir(), BridgeExecutorEvalJs(this)) }

    /**
     * runtimeStatus reports exactly these nine ids; an id missing here gets no entry in its JSON.
     */
    private val ALL_IDS = listOf("node", "python", "termux", "jdk", "buildtools", "platform",
        "gradle", "kotlinc", "ndk")

    /**
     * Null until the first workspaceDir() call, and again after refreshWorkspace().
     */
    private var wsCache: File? = null
    /**
     * Chooses public storage/JalveRen only when write permission is granted, media is mounted and
     * the directory ends up writable; otherwise it uses the private fallback. Any exception also
     * selects the fallback.
     */
    fun workspaceDir(): File {
        wsCache?.let { return it }
        // getExternalFilesDir(null) can return null, in which case internal filesDir is the base.
        val fallback = File(ctx.getExternalFilesDir(null)?: ctx.filesDir, "workspace") // App 私有兜底
        val dir = try {
            val target = File(Environment.getExternalStorageDirectory(), "JalveRen")
            val hasPerm = android.content.pm.PackageManager.PERMISSION_GRANTED ==
            ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (hasPerm && Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // The result of mkdirs is ignored; the isDirectory && canWrite check below decides
                // whether the target is used.
                if (!target.exists()) target.mkdirs()
                if (target.isDirectory && target.canWrite()) {
                    // Runs on every uncached lookup that picks the external target, but copies
                    // only while that target is empty.
                    migrateOldWorkspace(fallback, target)
                    target
                } else fallback
            } else fallback
        } catch (_: Exception) { fallback }
        // The chosen directory is cached even if mkdirs fails.
        wsCache = dir.also { it.mkdirs() }
        return dir
    }

    /** 一次性迁移：私有目录有内容而外部存储为空时复制过去 */
    private fun migrateOldWorkspace(old: File, target: File) {
        try {
            // A null listing (missing directory or I/O error) counts as empty, so a missing
            // private directory never triggers a copy.
            val oldEmpty = old.listFiles()?.isEmpty() ?: true
            val newEmpty = target.listFiles()?.isEmpty() ?: true
            if (!oldEmpty && newEmpty) {
                old.copyRecursively(target, overwrite = true)
            }
        } catch (_: Exception) {}
    }

    /** 清除工作区目录缓存，下次访问时重新定位 */
    fun refreshWorkspace() { wsCache = null }

    /** 路径沙箱：强制位于工作区内，禁止穿越 */
    private fun safe(path: String): File? {
        // Canonicalized on every call, so the comparison below is between two resolved paths.
        val ws = workspaceDir().canonicalFile
        val f = File(path)
        val cf = try { f.canonicalFile } catch (_: Exception) { return null }
        // The separator suffix keeps a sibling such as "JalveRen2" from passing as inside
        // "JalveRen"; canonical paths also resolve ".." and symlinks before the check, and a path
        // that cannot be canonicalized is rejected.
        return if (cf.path == ws.path || cf.path.startsWith(ws.path + File.separator)) cf else null
    }

    @JavascriptInterface
    fun workspacePath(): String = workspaceDir().absolutePath

    @JavascriptInterface
    fun listFiles(path: String): String {
        // A rejected path, a non-directory and an unreadable directory all yield "[]", so the page
        // cannot tell them apart.
        val dir = safe(path) ?: return "[]"
        if (!dir.isDirectory) return "[]"
        val arr = JSONArray()
        val files = dir.listFiles() ?: return "[]"
        // Ordered by the ListFilesDirectoriesFirst key first, with ties broken by
        // ListFilesLowercaseName.
        for (f in files.sortedWith(compareBy<File>(ListFilesDirectoriesFirst).thenBy(ListFilesLowercaseName))) {
            arr.put(JSONObject().apply {
                put("name", f.name); put("path", f.absolutePath)
                // Directories report size 0.
                put("dir", f.isDirectory); put("size", if (f.isFile) f.length() else 0L)
            })
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun readFile(path: String): String? {
        val f = safe(path) ?: return null
        // 4 * 1024 * 1024 = 4,194,304 bytes; a larger file returns null, just like a rejected
        // path, a directory or a read error.
        if (!f.isFile || f.length() > 4 * 1024 * 1024) return null // 4MB 上限
        return try { f.readText(Charsets.UTF_8) } catch (_: Exception) { null }
    }

    @JavascriptInterface
    fun writeFile(path: String, content: String): Boolean {
        val f = safe(path) ?: return false
        // Missing parent directories are created first; writeText then creates or truncates the
        // file. Any exception becomes false.
        return try { f.parentFile?.mkdirs(); f.writeText(content, Charsets.UTF_8); true } catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun createFile(path: String): Boolean {
        val f = safe(path) ?: return false
        // An existing path returns false, so the page can detect a name clash.
        return try { if (!f.exists()) { f.parentFile?.mkdirs(); f.createNewFile() } else false } catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun createDir(path: String): Boolean {
        val f = safe(path) ?: return false
        // An existing path reports true, so repeating the call is harmless.
        return try { if (!f.exists()) f.mkdirs() else true } catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun deletePath(path: String): Boolean {
        val f = safe(path) ?: return false
        // deleteRecursively returns false if any entry could not be removed, and entries removed
        // before that stay deleted.
        return try { f.deleteRecursively() } catch (_: Exception) { false }
    }

    @JavascriptInterface
    fun renamePath(from: String, to: String): Boolean {
        // Both ends must lie inside the workspace; renameTo signals failure only through its false
        // result.
        val a = safe(from) ?: return false; val b = safe(to) ?: return false
        return try { a.renameTo(b) } catch (_: Exception) { false }
    }

    // ---- 导入 / 导出 ----

    /** 请求 MainActivity 发起导入 */
    @JavascriptInterface
    fun importFile() {
        // Bridge calls arrive off the UI thread, so the activity call is posted to the UI thread.
        activity.runOnUiThread { activity.launchImport() }
    }

    @JavascriptInterface
    fun exportFile(path: String) {
        // A path outside the workspace is ignored without any feedback.
        val f = safe(path) ?: return
        activity.runOnUiThread { activity.launchExport(f.absolutePath) }
    }

    // ---- 设置 ----
    @JavascriptInterface
    fun getSetting(key: String, def: String): String = prefs.getString(key, def) ?: def

    /**
     * apply() persists asynchronously, and a later getSetting sees the new value at once.
     */
    @JavascriptInterface
    fun setSetting(key: String, value: String) { prefs.edit().putString(key, value).apply() }

    // ---- 本地依赖管理 ----

    @JavascriptInterface
    fun runtimeStatus(): String {
        // Builds an object keyed by runtime id, each value being whatever runtime.status(id)
        // returns.
        val o = JSONObject()
        for (id in ALL_IDS) {
            o.put(id, runtime.status(id))
        }
        return o.toString()
    }

    @JavascriptInterface
    fun installRuntime(id: String) {
        // Returns at once; this method reports neither success nor failure of the install.
        Thread {
            runtime.install(id)
        }.start()
    }

    @JavascriptInterface
    fun uninstallRuntime(id: String) {
        // Runs on the calling bridge thread, unlike installRuntime.
        runtime.uninstall(id)
    }

    // ---- 运行执行 ----

    /** 用指定运行时运行文件 */
    @JavascriptInterface
    fun runFile(path: String, runtimeId: String) {
        // Checked before the thread starts, so a rejected path is reported synchronously.
        val f = safe(path)
        if (f == null) {
            // Double quotes become single quotes because the text is placed inside a double-quoted
            // JS string literal passed to evalJs.
            val rawPath = path.replace("\"", "'")
            val ws = workspaceDir().absolutePath.replace("\"", "'")
            evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 路径校验失败（不在工作区内）: ${rawPath}\uFF0C\u5F53\u524D\u5DE5\u4F5C\u533A: ${ws}\")")
            evalJs("window.onRunExit && window.onRunExit(-1)")
            return
        }
        // Reading runtime here creates the RuntimeManager on the bridge thread before the worker
        // starts.
        val rt = runtime
        // 在后台线程执行运行命令，避免阻塞 WebView
        Thread {
            try {
                when (runtimeId) {
                    "python" -> {
                        val py = rt.pythonBin()
                        if (py == null) {
                            evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 Python \u53ef\u6267\u884c\u6587\u4ef6\u7F3A\u5931\uFF0C\u8BF7\u5728\u300C\u8FD0\u884C\u73AF\u5883\u300D\u9762\u677F\u91CD\u88C5\")")
                            evalJs("window.onRunExit && window.onRunExit(-1)")
                            return@Thread
                        }
                        // Python's -u disables output buffering and -X utf8 turns on UTF-8 mode;
                        // the process runs in the script's own directory.
                        executor.run(listOf(py.absolutePath, "-u", "-X", "utf8", f.absolutePath), rt.pythonEnv(), f.parentFile)
                    }
                    "node" -> {
                        val node = rt.nodeBin()
                        if (node == null) {
                            evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 Node.js \u53ef\u6267\u884c\u6587\u4ef6\u7F3A\u5931\uFF0C\u8BF7\u5728\u300C\u8FD0\u884C\u73AF\u5883\u300D\u9762\u677F\u91CD\u88C5\")")
                            evalJs("window.onRunExit && window.onRunExit(-1)")
                            return@Thread
                        }
                        // Node gets only the script path, and it also runs in the script's
                        // directory.
                        executor.run(listOf(node.absolutePath, f.absolutePath), rt.nodeEnv(), f.parentFile)
                    }
                    else -> { evalJs("window.onRunOutput && window.onRunOutput(\"\u4E0D\u652F\u6301\u8BE5\u8FD0\u884C\u65F6\")"); evalJs("window.onRunExit && window.onRunExit(-1)") }
                }
            } catch (e: Exception) {
                // A null exception message becomes an empty string before quoting.
                val msg = (e.message ?: "").replace("\"", "'")
                evalJs("window.onRunOutput && window.onRunOutput(\"\u542F\u52A8\u5931\u8D25: ${msg}\")")
                evalJs("window.onRunExit && window.onRunExit(-1)")
            }
        }.start()
    }

    /** 用 Termux 依赖在指定目录下执行 shell 命令 */
    @JavascriptInterface
    fun runTerm(cmd: String, cwd: String) {
        val rt = runtime
        // 在后台线程执行终端命令，避免阻塞 WebView
        Thread {
            try {
                val bash = rt.termuxBash()
                if (bash == null) {
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u672A\u5B89\u88C5 Termux \u73AF\u5883\uFF0C\u8BF7\u5728\u300C\u8FD0\u884C\u73AF\u5883\u300D\u9762\u677F\u5B89\u88C5\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                // A cwd outside the workspace, or one that cannot be canonicalized, falls back to
                // rt.workspaceDirCompat().
                val dir = safe(cwd) ?: rt.workspaceDirCompat()
                // __PWD__:<path> 最后标准输出编码新目录，用于 cd 持久化
                val wrapped = "cd ${shellQuote(dir.absolutePath)} 2>/dev/null\n$cmd\nprintf __PWD__:%s \"\$PWD\"\n"
                executor.run(listOf(bash.absolutePath, "-c", wrapped), rt.termuxEnv(), dir)
            } catch (e: Exception) {
                val msg = (e.message ?: "").replace("\"", "'")
                evalJs("window.onRunOutput && window.onRunOutput(\"\u7EC8\u7AEF\u9519\u8BEF: ${msg}\")")
                evalJs("window.onRunExit && window.onRunExit(-1)")
            }
        }.start()
    }

    private fun shellQuote(s: String): String {
        // Wraps the string in single quotes and turns each embedded quote into '\'' so the shell
        // reads it literally, e.g. it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'"
    }

    /**
     * If nothing has run yet, this call is what first creates the Executor.
     */
    @JavascriptInterface
    fun stopRun() { executor.stop() }

    // ---- 屏幕方向锁定 ----

    @JavascriptInterface
    fun setOrientationLock(locked: Boolean) {
        activity.runOnUiThread { activity.applyOrientationLock(locked) }
    }

    // ---- Android 项目创建与打包 ----

    /** 创建 Android 项目 */
    @JavascriptInterface
    fun createAndroidProject(spec: String): String = try {
        // Exceptions from either parse or create end in the ok:false branch, with "创建失败" used when
        // the message is null.
        val cfg = AndroidProject.parse(spec)
        val proj = AndroidProject.create(workspaceDir(), cfg)
        // Remembered so lastAndroidProject() can return it later.
        prefs.edit().putString("last_android_proj", proj.absolutePath).apply()
        JSONObject().put("ok", true).put("path", proj.absolutePath).toString()
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "创建失败").toString()
    }

    /**
     * Returns "" when no project has been created yet.
     */
    @JavascriptInterface
    fun lastAndroidProject(): String = prefs.getString("last_android_proj", "") ?: ""

    /** 调用项目内 build.sh 构建 APK（需要安装运行环境） */
    @JavascriptInterface
    fun buildAndroidApk(path: String) {
        val rt = runtime
        Thread {
            try {
                // Unlike runFile, the sandbox check happens inside the worker thread.
                val proj = safe(path)
                if (proj == null) {
                    val rawPath = path.replace("\"", "'")
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 路径校验失败（不在工作区内）: ${rawPath}\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                val script = File(proj, "build.sh")
                if (!script.isFile) {
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 \u672A\u627E\u5230 build.sh\uFF08\u4E0D\u662F JalveRen \u521B\u5EFA\u7684 Android \u9879\u76EE\uFF09\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                val bash = rt.termuxBash()
                if (bash == null) {
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 \u9700\u8981\u5148\u5B89\u88C5 Termux \u73AF\u5883\uFF08zip \u547D\u4EE4\u4F9D\u8D56\uFF09\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                // Only a null jvmHome is rejected here; whether bin exists is filtered later when
                // PATH is built.
                val jdkBin = rt.jvmHome()?.let { File(it, "bin") }
                if (jdkBin == null) {
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 \u9700\u8981\u5148\u5728 SDK \u9762\u677F\u5B89\u88C5 OpenJDK 17\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                val btBin = File(rt.runtimeRoot, "buildtools/usr/bin")
                val kotBin = File(rt.runtimeRoot, "kotlinc/usr/bin")
                val jar = File(rt.runtimeRoot, "platform/usr/android-34/android.jar")
                // Of the SDK pieces, only android.jar is checked; build-tools and kotlinc binaries
                // are not.
                if (!jar.exists()) {
                    evalJs("window.onRunOutput && window.onRunOutput(\"\u2717 \u9700\u8981\u5148\u5728 SDK \u9762\u677F\u5B89\u88C5\uFF1ABuild Tools\u3001Android Platform 34\")")
                    evalJs("window.onRunExit && window.onRunExit(-1)")
                    return@Thread
                }
                // Only existing directories are kept, in order JDK, build-tools, kotlinc, termux,
                // followed by /system/bin.
                val extraPath = listOf(jdkBin, btBin, kotBin, File(rt.runtimeRoot, "termux/usr/bin"))
                    .filter { it.isDirectory }.joinToString(":", transform = BuildApkPathEntryFormatter) + ":/system/bin"
                // In Map + Map the right-hand entries win, so these keys replace any PATH or
                // JAVA_HOME coming from termuxEnv().
                val env = rt.termuxEnv() + mapOf(
                    "JAVA_HOME" to jdkBin.parentFile!!.absolutePath,
                    "PATH" to extraPath,
                    "LD_LIBRARY_PATH" to listOf(File(jdkBin.parentFile!!, "lib"), File(rt.runtimeRoot, "buildtools/usr/lib"), File(rt.runtimeRoot, "termux/usr/lib")).filter { it.exists() }.joinToString(":", transform = BuildApkEnvPathFormatter),
                    "ANDROID_JAR" to jar.absolutePath,
                    "AAPT2" to (if (File(btBin, "aapt2").exists()) File(btBin, "aapt2").absolutePath else File(btBin, "aapt").absolutePath),
                    "D8" to File(btBin, "d8").absolutePath,
                    "APKSIGNER" to File(btBin, "apksigner").absolutePath
                )
                // The && means build.sh does not run if cd into the project fails; the process
                // also starts with the project as its working directory.
                executor.run(listOf(bash.absolutePath, "-c", "cd ${shellQuote(proj.absolutePath)} && bash ${shellQuote(script.absolutePath)}"), env, proj)
            } catch (e: Exception) {
                evalJs("window.onRunOutput && window.onRunOutput(\"\u6784\u5EFA\u5931\u8D25: ${(e.message ?: "").replace("\"","'")}\")")
                evalJs("window.onRunExit && window.onRunExit(-1)")
            }
        }.start()
    }

    // ---- 应用控制 ----

    @JavascriptInterface
    fun finishApp() {
        activity.runOnUiThread { activity.finish() }
    }

    @JavascriptInterface
    fun toast(msg: String) {
        // Toast must be shown on the UI thread, hence the runOnUiThread post.
        activity.runOnUiThread { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
    }
}
