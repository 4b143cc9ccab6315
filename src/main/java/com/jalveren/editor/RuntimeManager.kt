package com.jalveren.editor

import android.content.Context
import android.os.Environment
import android.os.SystemClock
import android.system.Os
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONObject
import org.tukaani.xz.XZInputStream
import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/**
 * Installs runtimes (Termux bootstrap, Termux .deb packages, Android platform jar) under
 * filesDir/runtime and reports progress to the web UI through [evalJs].
 */
class RuntimeManager(private val ctx: Context, private val evalJs: (String) -> Unit) {

  /**
   * Picks the directory used as HOME by every environment map. Any exception from the storage or
   * permission calls lands in the same fallback as a failed check.
   */
  fun workspaceDirCompat(): java.io.File = try {
    var f = java.io.File(android.os.Environment.getExternalStorageDirectory(), "JalveRen")
    val granted = ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED
    // External storage/JalveRen is kept only if write permission is granted, the volume is
    // mounted, and the folder exists (or can be created) and is writable. Otherwise the result is
    // "workspace" under the app's external files dir, or under filesDir when that is null.
    if (!granted || Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED || !((f.isDirectory || f.mkdirs()) && f.canWrite())) f = (ctx.getExternalFilesDir(null) ?: ctx.filesDir).resolve("workspace").also { it.mkdirs() }
    f
  } catch (e: Exception) {
    (ctx.getExternalFilesDir(null) ?: ctx.filesDir).resolve("workspace").also { it.mkdirs() }
  }

  /**
   * Each runtime id owns runtimeRoot/<id>, so uninstall removes a runtime by deleting that one
   * folder.
   */
  val runtimeRoot: java.io.File get() = java.io.File(ctx.filesDir, "runtime")

  /**
   * The meta file is written only after an installer finishes, so a missing file leaves the
   * reported version empty.
   */
  private fun metaFile(id: String): java.io.File = java.io.File(runtimeRoot, "$id/meta.json")

  /**
   * Builds {installed, path, version}. Installed depends only on the expected binary being on
   * disk, not on meta.json.
   */
  fun status(id: String): JSONObject {
    val o = JSONObject()
    // Most ids require an existing, executable file via findBin. The jdk check only requires
    // javac, or else java, to exist under jvmHome. Platform only requires android.jar to exist.
    val bin = when (id) {
      "gradle" -> findBin("gradle", "bin/gradle")
      "python" -> pythonBin()
      "termux" -> findBin("termux", "bin/bash")
      "kotlinc" -> findBin("kotlinc", "bin/kotlinc")
      "buildtools" -> findBin("buildtools", "bin/aapt") ?: findBin("buildtools", "bin/aapt2")
      "jdk" -> jvmHome()?.let { java.io.File(it, "bin/javac").takeIf { e -> e.exists() } ?: java.io.File(it, "bin/java").takeIf { e -> e.exists() } }
      "ndk" -> findBin("ndk", "bin/clang")
      "node" -> findBin("node", "bin/node")
      "platform" -> java.io.File(prefix("platform"), "android-34/android.jar").takeIf { it.exists() }
      else -> null
    }
    o.put("installed", bin != null)
    o.put("path", bin?.absolutePath ?: "")
    // version metadata written after a successful install
    var ver = ""
    // A corrupt meta.json is swallowed, so the version stays "" while installed may still be true.
    if (metaFile(id).exists()) try {
      val m = JSONObject(metaFile(id).readText())
      // For node, "1:21.6.1-1" becomes "21.6.1-1" → "1:21.6.1" → "21.6.1". With no colon, the
      // whole stored string is returned. Gradle behaves the same way through ifEmpty. The other
      // ids report fixed labels.
      ver = when (id) {
        "gradle" -> m.optString("gradle","").substringBefore("-").substringAfter(":","").ifEmpty { m.optString("gradle","") }
        "python" -> m.optString("python","")
        "termux" -> "bootstrap"
        "kotlinc" -> "kotlin"
        "buildtools" -> "aapt/d8/apksigner"
        "jdk" -> "17"
        "ndk" -> "clang/cmake"
        "node" -> m.optString("nodejs","").substringBefore("-").substringAfter(":", m.optString("nodejs",""))
        "platform" -> "android-34"
        else -> ""
      }
    } catch (e: Exception) {}
    o.put("version", ver)
    return o
  }

  /**
   * Every package runtime is extracted here, so all binaries are looked up as
   * runtime/<id>/usr/<rel>.
   */
  private fun prefix(id: String): java.io.File = java.io.File(runtimeRoot, id + "/usr")
  fun nodeBin(): java.io.File? = findBin("node", "bin/node")
  /**
   * Falls back to the first bin entry whose name starts with "python3" when bin/python3 is absent.
   * listFiles order is not defined, so which match wins is unspecified.
   */
  fun pythonBin(): java.io.File? = findBin("python", "bin/python3") ?: run {
    val b = prefix("python").let { java.io.File(it, "bin") }
    b.listFiles { f -> f.name.startsWith("python3") }?.firstOrNull()
  }
  fun termuxBash(): java.io.File? = findBin("termux", "bin/bash")
  /**
   * Returns the first lib/jvm subfolder holding bin/javac. Only if none does, it returns the first
   * holding bin/java. It returns null when lib/jvm is not a directory.
   */
  fun jvmHome(): java.io.File? = (java.io.File(prefix("jdk"), "lib/jvm").let { jvms -> if (!jvms.isDirectory) null else
    (jvms.listFiles { f -> f.isDirectory && java.io.File(f, "bin/javac").exists() }?.firstOrNull()
      ?: jvms.listFiles { f -> f.isDirectory && java.io.File(f, "bin/java").exists() }?.firstOrNull()) })
  /**
   * Requires both existence and execute permission, so a file extracted without mode bits counts
   * as missing.
   */
  fun findBin(id: String, rel: String): java.io.File? = java.io.File(prefix(id), rel).takeIf { it.exists() && it.canExecute() }
  private fun findAny(id: String, rels: List<String>): java.io.File? = rels.map { java.io.File(prefix(id), it) }.firstOrNull { it.exists() }
  /**
   * PATH here holds only system dirs. Each *Env function rebuilds PATH with its own bin first, and
   * map addition lets the later entry replace this one.
   */
  private fun baseEnv(): Map<String,String> = mapOf("HOME" to workspaceDirCompat().absolutePath, "TMPDIR" to ctx.cacheDir.absolutePath, "LANG" to "en_US.UTF-8", "PATH" to "/system/bin:/system/xbin")

  /**
   * Example: PATH becomes "<prefix>/bin:/system/bin:/system/xbin". Libraries and global node
   * modules are resolved from the same prefix.
   */
  fun nodeEnv(): Map<String, String> { val p = prefix("node"); return baseEnv() + mapOf("PATH" to "$p/bin:${baseEnv()["PATH"]}", "LD_LIBRARY_PATH" to "$p/lib", "NODE_PATH" to "$p/lib/node_modules") }
  /**
   * PYTHONHOME points at the prefix so the interpreter finds its stdlib there rather than at a
   * compiled-in location.
   */
  fun pythonEnv(): Map<String, String> { val p = prefix("python"); return baseEnv() + mapOf("PATH" to "$p/bin:${baseEnv()["PATH"]}", "LD_LIBRARY_PATH" to "$p/lib", "PYTHONHOME" to p.absolutePath, "PYTHONUNBUFFERED" to "1", "PYTHONDONTWRITEBYTECODE" to "1", "PYTHONIOENCODING" to "utf-8") }
  /**
   * PREFIX mirrors the variable Termux scripts expect. TERM=dumb is set because output is not a
   * real terminal.
   */
  fun termuxEnv(): Map<String, String> { val p = prefix("termux"); return baseEnv() + mapOf("PATH" to "$p/bin:${baseEnv()["PATH"]}", "LD_LIBRARY_PATH" to "$p/lib", "PREFIX" to p.absolutePath, "TERM" to "dumb") }

  // only one install/uninstall task may run at a time
  private val installBusy = AtomicBoolean(false)

  /**
   * This resolves to the cache directory itself. Downloads, .part files and data.tar.tmp all live
   * at its top level.
   */
  private val tmpDir: java.io.File get() = java.io.File(ctx.cacheDir, "").also { it.mkdirs() }

  /**
   * Uninstall shares the busy flag with install, so it cannot delete a folder that an install is
   * writing.
   */
  fun uninstall(id: String) {
    // When the flag is already set, nothing is deleted and the page only receives a message at 0%.
    if (!installBusy.compareAndSet(false, true)) { progress(id, 0, "有任务进行中，稍后再试卸载"); return }
    try { java.io.File(runtimeRoot, id).deleteRecursively() } finally { installBusy.set(false) }
  }

  /**
   * Ids that are neither termux, platform nor a DEB_SPECS key do nothing and send no progress.
   */
  fun install(id: String) {
    if (!installBusy.compareAndSet(false, true)) { progress(id, 0, "已有安装任务进行中，请稍后再试"); return }
    try {
      when (id) {
        "termux" -> installTermux(id)
        "platform" -> installPlatform(id)
        else -> if (DEB_SPECS.containsKey(id)) { val (roots, dir) = DEB_SPECS[id]!!; installDebs(id, roots, dir) }
      }
    } catch (t: Throwable) {
      // Every failure ends here as one progress call at 0% carrying the exception message, or the
      // class name if there is no message.
      progress(id, 0, t.message ?: t.javaClass.simpleName)
      // Removes the top-level files of the cache dir. File.delete does not recurse, so non-empty
      // subfolders stay.
      tmpDir.listFiles()?.forEach { it.delete() }
    } finally { installBusy.set(false) }
  }

  /**
   * Returns null for any non-200 status or exception, which lets installDebs simply move on to the
   * next mirror.
   */
  private fun httpGetText(url: String): String? {
    var c: HttpURLConnection? = null
    return try {
      c = open(url)
      if (c.responseCode != 200) null else c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    } catch (e: Exception) { null } finally { c?.disconnect() }
  }

  /**
   * Mirror and bootstrap lists are tried in the order written.
   */
  companion object {
    /**
     * Path of the apt Packages index for aarch64 stable/main, appended to each mirror base.
     */
    private const val INDEX_PATH = "dists/stable/main/binary-aarch64/Packages"
    private const val PLATFORM34_URL = "https://dl.google.com/android/repository/platform-34-ext7_r03.zip"
    // path prefix of Termux package contents inside a .deb data archive
    private const val TERMUX_USR = "data/data/com.termux/files/usr/"

    // Termux apt repositories, tried in order
    private val MIRRORS = listOf(
      "https://mirrors.tuna.tsinghua.edu.cn/termux/apt/termux-main",
      "https://mirrors.aliyun.com/termux/termux-main",
      "https://mirrors.bfsu.edu.cn/termux/apt/termux-main",
      "https://packages.termux.dev/apt/termux-main"
    )

    /**
     * The first URL is the same release asset behind a proxy prefix. The direct URL is the
     * fallback.
     */
    private val TERMUX_BOOTSTRAP_URLS = listOf(
      "https://githubproxy.cc/https://github.com/termux/termux-packages/releases/latest/download/bootstrap-aarch64.zip",
      "https://github.com/termux/termux-packages/releases/latest/download/bootstrap-aarch64.zip"
    )

    // runtime id -> (root packages, directory name)
    private val DEB_SPECS = mapOf(
      "node" to (listOf("nodejs") to "node"),
      "python" to (listOf("python") to "python"),
      "jdk" to (listOf("openjdk-17") to "jdk"),
      "buildtools" to (listOf("aapt", "apksigner", "d8") to "buildtools"),
      "gradle" to (listOf("gradle") to "gradle"),
      "kotlinc" to (listOf("kotlinc") to "kotlinc"),
      "ndk" to (listOf("clang", "ndk-multilib", "ndk-sysroot", "make", "cmake") to "ndk"),
    )
  }

  /**
   * depends holds one inner list per comma-separated entry, each listing "|" alternatives in index
   * order.
   */
  data class Pkg(val name: String, val version: String, val filename: String, val size: Long, val depends: List<List<String>>)

  /**
   * Parses an apt Packages file into name → Pkg. When a name repeats, the later block overwrites
   * the earlier one.
   */
  private fun parseIndex(text: String): Map<String, Pkg> {
    val out = HashMap<String, Pkg>()
    /**
     * Stanzas are separated by a blank line. A stanza without Package or Filename is dropped.
     */
    for (blk in text.split("\n\n")) {
      var name = ""; var ver = ""; var file = ""; var size = 0L; val deps = ArrayList<List<String>>()
      for (line in blk.lines()) {
        when {
          line.startsWith("Package: ")  -> name = line.substring(9).trim()
          line.startsWith("Version: ")  -> ver  = line.substring(9).trim()
          line.startsWith("Filename: ") -> file = line.substring(10).trim()
          // A missing or non-numeric Size becomes 0, which later turns off the size check for that
          // package.
          line.startsWith("Size: ")      -> size = line.substring(6).trim().toLongOrNull() ?: 0L
          line.startsWith("Depends: ")   -> {
            // each comma-separated entry is a group of "|" alternatives
            for (d in line.substring(9).split(",")) {
              // Example: "libc++, python (>= 3.11) | python3" gives [["libc++"], ["python",
              // "python3"]]. Version constraints and arch qualifiers after a space or "(" are cut
              // off.
              val group = d.split("|").mapNotNull { c ->
                val n = c.trim().substringBefore(" ").substringBefore("(").trim()
                if (n.isEmpty()) null else n
              }
              if (group.isNotEmpty()) deps.add(group)
            }
          }
        }
      }
      if (name.isNotEmpty() && file.isNotEmpty()) out[name] = Pkg(name, ver, file, size, deps)
    }
    return out
  }

  /**
   * Breadth-first walk from root that returns the root followed by its dependencies in visit
   * order. A root missing from the index yields an empty list.
   */
  private fun resolveClosure(pkgs: Map<String, Pkg>, root: String): List<String> {
    val seen = LinkedHashSet<String>(); val q = ArrayDeque<String>(); q.add(root)
    while (q.isNotEmpty()) {
      // Duplicates may sit in the queue. They are skipped here on dequeue, as are names absent
      // from the index.
      val n = q.removeFirst(); if (n in seen || n !in pkgs) continue; seen.add(n)
      // A group already satisfied by a visited package adds nothing. Otherwise only the first
      // alternative present in the index is queued, and a group with no indexed alternative is
      // silently ignored.
      pkgs[n]?.depends?.forEach { group -> if (group.none { it in seen }) group.firstOrNull { it in pkgs }?.let { q.add(it) } }
    }
    return seen.toList()
  }

  /**
   * The runtime folder is wiped before any download succeeds. meta.json is written only after
   * every package extracts, and the binary check runs last.
   */
  private fun installDebs(id: String, roots: List<String>, dirName: String) {
    progress(id, 2, "")
    // use the first mirror that serves a non-empty package index
    var pkgs: Map<String,Pkg>? = null
    var usedMirror = ""
    // A mirror that returns an empty or unparsable index is kept as pkgs, but the loop continues
    // looking for a non-empty one.
    for (m in MIRRORS) {
      try {
        val idx = httpGetText("$m/$INDEX_PATH") ?: continue
        val resolved = parseIndex(idx)
        pkgs = resolved
        if (resolved.isNotEmpty()) { usedMirror = m; break }
      } catch (_: Exception) { continue }
    }
    // The throw happens only when no mirror returned any text. An empty index instead leads to
    // nothing being installed.
    val resolved = pkgs ?: throw RuntimeException("所有镜像均无法获取软件包索引")
    // union of the dependency closures of all requested roots
    val toInstall = LinkedHashSet<String>()
    // The union keeps first-seen order, so shared dependencies across roots are downloaded once.
    for (r in roots) toInstall.addAll(resolveClosure(resolved, r))
    val total = toInstall.size
    var done = 0
    val versions = HashMap<String, String>()
    java.io.File(runtimeRoot, id).deleteRecursively()
    val dest = prefix(id).also { it.mkdirs() }
    for (name in toInstall) {
      val p = resolved[name] ?: continue
      // Downloads take 5–95%, split evenly. Example: total 3, done 1 → base 35, span 30. The
      // download reports 35–53, extraction starts at 54, and the next package starts at 65.
      val base = 5 + done * 90.0 / total; val span = 90.0 / total
      progress(id, base.toInt(), name)
      var ok = false
      var lastEx: Exception? = null
      // try the mirror that served the index first, then the rest as fallback, until one gives a valid .deb
      val mirrors = listOf(usedMirror) + MIRRORS.filter { it != usedMirror }
      for (m in mirrors) {
        try {
          // Slashes in the pool path are flattened so each .deb is a single file in tmpDir.
          val out = java.io.File(tmpDir, p.filename.replace('/','_'))
          httpDownload("$m/${p.filename}", out) { f ->
            progress(id, (base + span * f * 0.6).toInt(), "$name ${(100 * f).toInt()}%")
          }
          // A size mismatch counts as a bad download from that mirror and moves on to the next
          // one.
          if (p.size > 0 && out.length() != p.size) throw RuntimeException("大小不匹配（得到 ${out.length()}${p.size}")
          // valid .deb = ar archive → starts with "!<arch>\n"
          val head = if (out.length() < 64) null else FileInputStream(out).use { String(it.readNBytes(8), Charsets.US_ASCII) }
          if (head != "!<arch>\n") throw RuntimeException("下载内容无效（${out.length()}")
          // Progress reaches 65% of this package's span before extraction. Extraction itself
          // reports nothing.
          progress(id, (span * 0.65 + base).toInt(), name)
          extractDeb(out, dest)
          out.delete()
          ok = true
          versions[name] = p.version
          break
        } catch (e: Exception) { lastEx = e }
      }
      // The last mirror's error is reported. One failing package aborts the whole runtime.
      if (!ok) throw RuntimeException("$name${lastEx?.message}")
      done++
    }
    // write metadata so UI can show real package versions
    metaFile(id).also { it.writeText(JSONObject(versions).toString()) }
    // Confirms the expected entry binary was extracted. Unlike findBin, only existence is checked
    // here, and the jdk check goes through jvmHome.
    val binOk = when (id) {
      "gradle" -> java.io.File(prefix(id),"bin/gradle").exists()
      "python"  -> java.io.File(prefix(id),"bin/python3").exists()
      "kotlinc"  -> java.io.File(prefix(id),"bin/kotlinc").exists()
      "buildtools"  -> java.io.File(prefix(id),"bin/aapt").exists() || java.io.File(prefix(id),"bin/aapt2").exists()
      "jdk"  -> jvmHome() != null
      "ndk"  -> java.io.File(prefix(id),"bin/clang").exists()
      "node"  -> java.io.File(prefix(id),"bin/node").exists()
      else -> true
    }
    if (!binOk) {
      // The error message is built from up to ten entries of bin, each passed through
      // BinNameFunction. It is empty when bin is missing.
      val found = java.io.File(prefix(id),"bin").listFiles()?.take(10)?.joinToString(",") { BinNameFunction(it) } ?: ""
      throw RuntimeException(found)
    }
    progress(id, 100, "")
  }

  /**
   * The zip entry is written under runtime/platform/usr, and status looks up
   * android-34/android.jar under that same usr prefix.
   */
  private fun installPlatform(id: String) {
    progress(id, 3, "从 Google 官方下载 Android Platform 34 …")
    val zip = java.io.File(tmpDir, "platform-34.zip")
    httpDownload(PLATFORM34_URL, zip) { f -> progress(id, (3 + 80 * f).toInt(), "下载 platform-34 ${(100*f).toInt()}%") }
    progress(id, 86, "提取 android.jar …")
    // The old platform folder is cleared before extraction, so a failed extraction leaves no jar
    // behind.
    val dest = java.io.File(runtimeRoot, "platform").also { it.deleteRecursively(); it.mkdirs() }
    // only android.jar is extracted
    extractZip(zip, dest, { n -> PlatformJarCheck(n) || n.endsWith("/android.jar") }, true)
    metaFile(id).also { it.writeText(JSONObject(mapOf("platform" to "android-34")).toString()) }
    // The final message carries the jar size in whole MiB, or is empty when the jar is absent.
    val jar = java.io.File(dest, "usr/android-34/android.jar")
    progress(id, 100, if (jar.exists()) "${jar.length() / 1024 / 1024}" else "")
  }


  /**
   * Shared by index fetches and all downloads.
   */
  private fun open(url: String): HttpURLConnection =
    (URL(url).openConnection() as HttpURLConnection).apply {
      // Timeouts are in milliseconds. The read timeout applies to each blocking read, not to the
      // whole transfer.
      connectTimeout = 15000; readTimeout = 60000; instanceFollowRedirects = true
      setRequestProperty("User-Agent", "JalveRen/1.1 (Android)")
    }

  /** Downloads into a .part file and renames it to [dest] when complete. */
  private fun httpDownload(url: String, dest: java.io.File, onFrac: (Double) -> Unit) {
    // Writing to dest plus ".part" keeps a partial file from ever appearing under the final name.
    val tmp = java.io.File(dest.absolutePath + ".part")
    var c: HttpURLConnection? = null
    try {
      c = open(url)
      if (c.responseCode != 200) throw RuntimeException("HTTP ${c.responseCode}")
      // The value is -1 when the server sends no length. In that case onFrac is never called.
      val len = c.contentLengthLong
      c.inputStream.use { inp ->
        FileOutputStream(tmp).use { out ->
          val buf = ByteArray(64 * 1024)
          var n: Int
          var read = 0L
          var last = 0L
          // Example: after 3 MiB of a 12 MiB body, onFrac receives 0.25.
          while (inp.read(buf).also { n = it } >= 0) {
            out.write(buf, 0, n); read += n
            // throttle progress callbacks to one every 150 ms
            if (len > 0 && SystemClock.uptimeMillis() - last > 150) { last = SystemClock.uptimeMillis(); onFrac(read.toDouble() / len) }
          }
        }
      }
      // Any earlier failure deletes the .part file and rethrows, so callers can try another URL
      // with the same dest.
      tmp.renameTo(dest)
    } catch (t: Throwable) { tmp.delete(); throw t } finally { c?.disconnect() }
  }

  /** Writes the data member of a .deb ar archive to a temp file, then extracts Termux paths into destUsr. Streams to disk to keep memory low. */
  private fun extractDeb(deb: java.io.File, destUsr: java.io.File) {
    // The data member is written to one fixed temp name, so only one extraction may run at a time.
    // The install busy flag provides that.
    destUsr.mkdirs()
    val dataTar = java.io.File(tmpDir,"data.tar.tmp")
    try {
      ArArchiveInputStream(java.io.BufferedInputStream(deb.inputStream(), 256*1024)).use { ar ->
        var e = ar.nextArEntry
        var found = false
        while (e != null) {
          val nm = e.name
          // Only the first data member is used, and its compression is decided later from content,
          // not from the name.
          if (nm == "data.tar.xz" || nm == "data.tar.gz" || nm == "data.tar") {
            dataTar.outputStream().use { ar.copyTo(it, 256*1024) }
            found = true; break
          }
          e = ar.nextArEntry
        }
        // An archive without a data member is treated like a bad download, and installDebs tries
        // the next mirror.
        if (!found) throw RuntimeException("")
      }
      // sniff compression from magic bytes and open the right stream
      java.io.BufferedInputStream(dataTar.inputStream(), 256*1024).also { br ->
        when (detectCompression(br)) {
          "xz" -> { extractTar(XZInputStream(br), destUsr) }
          "gz" -> { extractTar(GZIPInputStream(br), destUsr) }
          else  -> { extractTar(br, destUsr) }
        }
      }
    } finally { dataTar.delete() }
  }

  /**
   * Returns "xz", "gz" or "" for an uncompressed tar.
   */
  private fun detectCompression(input: java.io.BufferedInputStream): String {
    // mark/reset lets the decompressor still see the header bytes after sniffing.
    input.mark(8)
    val b = ByteArray(6)
    val n = input.read(b)
    input.reset()
    // A single read may return fewer than six bytes. The n checks make a short read fall through
    // to plain tar instead of reading stale zeros.
    if (n >= 6 && b[0]==0xFD.toByte() && b[1]==0x37.toByte() && b[2]==0x7A.toByte() && b[3]==0x58.toByte() && b[4]==0x5A.toByte() && b[5]==0.toByte()) return "xz"
    if (n >= 2 && b[0]==0x1F.toByte() && b[1]==0x8B.toByte()) return "gz"
    return ""
  }


  /** Extracts a tar stream, keeping only entries under the Termux root and stripping that root prefix. Handles symlinks/hardlinks + real modes. */
  private fun extractTar(input: java.io.InputStream, destUsr: java.io.File) {
    // Example: "./data/data/com.termux/files/usr/bin/node" becomes bin/node under destUsr. Entries
    // outside the Termux usr tree are skipped.
    TarArchiveInputStream(input).use { t ->
      var e = t.nextTarEntry
      while (e != null) {
        // Tar names may or may not carry a leading "./". Both forms are stripped to the same path.
        val raw = e.name.removePrefix("./")
        if (raw.isNotEmpty() && raw.startsWith(TERMUX_USR)) {
          val rel = raw.removePrefix(TERMUX_USR)
          val target = java.io.File(destUsr, rel)
          // The prefix directory entry itself gives an empty rel and is skipped. Paths with ".."
          // or resolving outside destUsr are dropped, so every write stays inside destUsr.
          if (rel.isNotEmpty() && !hasParentRef(rel) && isUnder(destUsr, target)) {
            when {
              e.isDirectory -> { target.mkdirs() }
              // symlink, falling back to a hard link
              e.isSymbolicLink -> {
                // An existing file is removed first because symlink creation fails when the path
                // exists.
                target.parentFile?.mkdirs(); if (target.exists()) target.delete()
                // The link text is stored as given, relative or absolute. The hard-link fallback
                // treats that same text as a path, so it only works when the text resolves from
                // the current directory.
                try { Os.symlink(e.linkName, target.absolutePath) }
                catch (_:Exception) { try { Os.link(e.linkName, target.absolutePath) } catch (__:Exception) {} }
              }
              // hard link → link to the already extracted file, or copy it
              e.isLink -> {
                // Hard-link names are archive paths, so the same prefixes are stripped to locate
                // the earlier-extracted file under destUsr.
                target.parentFile?.mkdirs(); val lt = e.linkName.removePrefix("./").removePrefix(TERMUX_USR)
                val f = java.io.File(destUsr, lt)
                if (!hasParentRef(lt) && isUnder(destUsr, f)) {
                  // Nothing is created when the source has not been extracted yet. If linking
                  // fails, the file is copied and the copy overwrites an existing target.
                  try { if (f.exists()) Os.link(f.absolutePath, target.absolutePath) } catch (_:Exception) { if (f.exists()) f.copyTo(target, true) }
                }
              }
              // regular file
              else -> { target.parentFile?.mkdirs(); target.outputStream().use { t.copyTo(it) }; try { Os.chmod(target.absolutePath, e.mode) } catch (_: Exception) { if ((e.mode and 0x40) != 0) target.setExecutable(true, false) } }
            }
          }
        }
        e = t.nextTarEntry
      }
    }
  }

  /**
   * Matches only whole ".." segments. For example, "a/../b" is true but "a..b" is false.
   */
  private fun hasParentRef(rel: String): Boolean = rel.split('/', '\\').any { it == ".." }

  /**
   * The parent is canonicalized rather than the file, so a target that does not exist yet can
   * still be checked.
   */
  private fun isUnder(base: java.io.File, f: java.io.File): Boolean {
    val b = base.canonicalPath
    val p = (f.parentFile ?: return false).canonicalPath
    // The separator suffix rejects siblings. With base /r/usr, /r/usr2/x fails while /r/usr/bin
    // passes.
    return p == b || p.startsWith(b + java.io.File.separator)
  }

  /** Streams a zip, keeping only paths the filter accepts. */
  private fun extractZip(zip: java.io.File, dest: java.io.File, filter: (String) -> Boolean, intoUsr: Boolean = false) {
    // Entries are streamed one by one, so the zip is never loaded whole.
    ZipInputStream(java.io.BufferedInputStream(zip.inputStream())).use { zis ->
      var e = zis.nextEntry
      while (e != null) {
        val n = e.name
        // This skips any name containing "..", even inside a single segment.
        if (!e.isDirectory && !n.contains("..") && filter(n)) {
          // intoUsr puts entries under dest/usr, matching the prefix layout used by status.
          val out = if (intoUsr) java.io.File(dest, "usr/" + n) else java.io.File(dest, n)
          out.parentFile?.mkdirs(); out.outputStream().use { zis.copyTo(it) }
        }
        zis.closeEntry(); e = zis.nextEntry
      }
    }
  }

  /**
   * Recursively marks every file and folder executable for all users. With exec=false it only
   * walks the tree.
   */
  private fun chmodAll(dir: java.io.File?, exec: Boolean = true) {
    if (dir == null || !dir.isDirectory) return
    dir.listFiles()?.forEach { f ->
      if (exec) f.setExecutable(true, false)
      if (f.isDirectory) chmodAll(f, exec)
    }
  }

  /**
   * Bootstrap layout: every zip entry goes under termux/usr. Exec bits are set afterwards, and
   * SYMLINKS.txt is replayed as real links.
   */
  private fun installTermux(id: String) {
    progress(id, 3, "")
    val zip = java.io.File(tmpDir, "bootstrap-aarch64.zip")
    var ok = false
    var lastErr: Exception? = null
    // Each URL reuses the same zip path. httpDownload removes the partial file on failure before
    // the next attempt.
    for ((attempt, url) in TERMUX_BOOTSTRAP_URLS.withIndex()) {
      try {
        progress(id, 8, "${attempt + 1}/${TERMUX_BOOTSTRAP_URLS.size}")
        httpDownload(url, zip) { f -> progress(id, (8 + 74 * f).toInt(), "下载 bootstrap ${(100*f).toInt()}") }
        ok = true
        break
      } catch (e: Exception) { lastErr = e }
    }
    if (!ok) throw RuntimeException("${lastErr?.message}")
    progress(id, 84, "")
    // The previous bootstrap is deleted before extraction.
    val dest = java.io.File(runtimeRoot, "termux").also { it.deleteRecursively(); it.mkdirs() }
    var symlinks: String? = null
    // ZipInputStream exposes no Unix modes, which is why chmodAll runs on bin and libexec after
    // extraction.
    ZipInputStream(BufferedInputStream(zip.inputStream(), 256*1024)).use { zis ->
      var e = zis.nextEntry
      while (e != null) {
        val n = e.name
        // SYMLINKS.txt is extracted like any other entry, and its text is kept for the replay
        // step.
        if (!e.isDirectory && !n.contains("..")) { val out = java.io.File(dest, "usr/" + n).also { it.parentFile?.mkdirs() }; out.outputStream().use { zis.copyTo(it, 256*1024) } ; if (n == "SYMLINKS.txt") symlinks = out.readText() }
        zis.closeEntry(); e = zis.nextEntry
      }
    }
    // exec permissions
    chmodAll(java.io.File(dest, "usr/bin")); chmodAll(java.io.File(dest, "usr/libexec"))
    // recreate the symlinks listed in SYMLINKS.txt
    symlinks?.let { txt ->
      val base = java.io.File(dest, "usr"); var made = 0
      for (line in txt.lines()) {
        // Each line reads "target←linkpath". Example: "bash←./bin/sh" creates usr/bin/sh pointing
        // at "bash". Lines without the arrow are skipped.
        if ("←" !in line) continue; val parts = line.split("←", limit=2); if (parts.size != 2) continue
        // The target is stored unchanged, so relative targets resolve from the link's own folder.
        val target = parts[0].trim(); val relpath = parts[1].trim().removePrefix("./")
        if (target.isEmpty() || relpath.isEmpty() || relpath.contains("..")) continue
        val link = java.io.File(base, relpath)
        // A failed link is skipped without stopping the loop. made counts only successes and is
        // sent at 94%.
        try { link.parentFile?.mkdirs(); if (link.exists()) link.delete(); Os.symlink(target, link.absolutePath); made++ } catch (_: Exception) {}
      }
      progress(id, 94, "$made")
      // The list file is removed after replay.
      java.io.File(base,"SYMLINKS.txt").delete()
    }
    // If SYMLINKS.txt is absent, no links are made and the install still completes.
    zip.delete()
    metaFile(id).also { it.writeText(JSONObject(mapOf("termux" to "bootstrap")).toString()) }
    val bash = java.io.File(dest, "usr/bin/bash")
    // Reports 100% either way. The message says whether bash was found.
    progress(id, 100, if (bash.exists()) "安装完成 ✓（bash 就绪）" else "解压完成，但未找到 bash")
  }

  // ---- small utils ----
  private fun progress(id: String, pct: Int, msg: String) {
    // Backslashes are escaped first so the escapes added for quotes are not doubled. Newlines
    // become spaces because a JS string literal cannot hold them raw.
    val safeId = id.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")
    val safe = msg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")
    // The guard makes the call a no-op when the page has not defined onInstallProgress. pct is
    // inserted as a bare number.
    evalJs("window.onInstallProgress && window.onInstallProgress(\"$safeId\",$pct,\"$safe\")")
  }
}
