/*
 * Hosts a full-screen page loaded from the app's assets inside a NeonWebView and links it to
 * native code through a Bridge exposed to JavaScript as NeonBridge. Native code reaches the page
 * only through evalJs and evalJsCB, which post onto the main thread. Import and export go through
 * the system document picker. launchImport or launchExport starts it, and onActivityResult either
 * copies the picked document into the bridge workspace or writes a file out to it. Export depends
 * on launchExport running first, because the source path is stored in a companion field that is
 * read when the result arrives.
 */
package com.jalveren.editor

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
  private lateinit var web: NeonWebView
  private lateinit var bridge: Bridge
  /**
   * Lets evalJs be called from any thread, such as the import worker, because evaluateJavascript
   * must run on the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())

  companion object {
    private const val REQ_IMPORT = 41
    private const val REQ_EXPORT = 42
    // This lives in the companion so it outlives an activity instance recreated while the picker
    // is open. No shown code clears it, so it keeps the last export path.
    private var pendingExportTarget: String? = null
  }

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    web = NeonWebView(this)
    web.setBackgroundColor(0xFF1E1E1E.toInt())
    val s = web.settings
    s.javaScriptEnabled = true
    s.domStorageEnabled = true
    s.allowFileAccess = true
    s.allowContentAccess = true
    s.loadWithOverviewMode = true
    s.useWideViewPort = false
    s.textZoom = 100
    s.cacheMode = WebSettings.LOAD_DEFAULT
    s.mediaPlaybackRequiresUserGesture = false

    WebView.setWebContentsDebuggingEnabled(true)
    web.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return url != null && !url.startsWith("file://")
      }
    }

    // The bridge gets evalJs as a callback so it can push script back into the page.
    bridge = Bridge(this) { js -> evalJs(js) }
    web.addJavascriptInterface(bridge, "NeonBridge")
    web.loadUrl("file:///android_asset/index.html")
    setContentView(web)

    // A stored value of "1" locks the screen to whichever orientation is current at startup.
    applyOrientationLock(getSharedPreferences("neon_settings", Context.MODE_PRIVATE).getString("s_rotLock", "0") == "1")

    // Request code 100 is matched in onRequestPermissionsResult.
    requestPermissions(arrayOf(
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Whether or not permission was granted, the workspace is refreshed and the page reloads so it
    // sees the new file access.
    if (requestCode == 100 && ::bridge.isInitialized) {
      bridge.refreshWorkspace()
      evalJs("window.location.reload()")
    }
  }

  fun applyOrientationLock(locked: Boolean) {
    requestedOrientation = when {
      !locked -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
      // For example, if the lock is on while the device is in landscape, the screen may flip 180
      // degrees but never turns to portrait.
      resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }
  }

  fun evalJs(js: String) { main.post { web.evaluateJavascript(js, null) } }

  fun evalJsCB(js: String, cb: (String) -> Unit) {
    // The callback receives the result JSON-encoded, so a script returning true yields the text
    // true and an undefined result yields null.
    main.post { web.evaluateJavascript(js) { r -> cb(r) } }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) window.decorView.systemUiVisibility =
      (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // After a configuration change such as plugging in a keyboard, an on-screen keyboard that is
    // already open is hidden.
    if (::web.isInitialized && web.shouldSuppressSoftInput()) {
      val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
      imm.hideSoftInputFromWindow(web.windowToken, 0)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    // The page gets the first chance to handle back; the activity closes only if it did not
    evalJsCB("window.app && window.app.onBack ? window.app.onBack() : false") { r ->
      if (!r.contains("true")) { @Suppress("DEPRECATION") main.post { finish() } }
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(req: Int, res: Int, data: Intent?) {
    super.onActivityResult(req, res, data)
    val uri = data?.data
    // A cancelled picker also calls onImported(null), for an export request as well as an import.
    if (res != RESULT_OK || uri == null) { evalJs("window.onImported && window.onImported(null)"); return }
    when (req) {
      // The copy runs on a separate thread to keep stream I/O off the UI thread.
      REQ_IMPORT -> Thread {
        try {
          // Only the last path segment is kept, so a display name like "../notes.md" becomes
          // "notes.md". An empty name, ".", ".." or a missing name falls back to imported.txt.
          val name = queryName(uri)?.let { java.io.File(it).name }
            ?.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: "imported.txt"
          val dest = java.io.File(bridge.workspaceDir(), name)
          contentResolver.openInputStream(uri)?.use { ins -> dest.outputStream().use { ins.copyTo(it) } }
          // Backslashes are escaped before quotes so that the backslashes added for quotes are not
          // doubled, keeping the path a valid JavaScript string literal.
          evalJs("window.onImported && window.onImported(\"${dest.absolutePath.replace("\\","\\\\").replace("\"","\\\"")}\")")
        } catch (e: Exception) { evalJs("window.onImported && window.onImported(null)") }
      }.start()
      REQ_EXPORT -> {
        val target = pendingExportTarget
        // With no stored target, nothing is written and no message is shown.
        if (target != null) try {
          contentResolver.openOutputStream(uri)?.use { os -> java.io.File(target).inputStream().use { it.copyTo(os) } }
        } catch (e: Exception) { bridge.toast("导出失败") }
      }
    }
  }

  private fun queryName(uri: Uri): String? {
    // Reads DISPLAY_NAME from the first row. It returns null if the cursor, the column or the row
    // is missing.
    contentResolver.query(uri, null, null, null, null)?.use { c ->
      val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
      if (idx >= 0 && c.moveToFirst()) return c.getString(idx)
    }
    return null
  }

  fun launchImport() {
    val i = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE); type = "*/*" }
    startActivityForResult(i, REQ_IMPORT)
  }

  fun launchExport(target: String) {
    // Stored before the picker opens because the result callback receives only the destination
    // URI.
    pendingExportTarget = target
    val i = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE); type = "application/octet-stream"
      // Suggests the source file's name as the default name for the new document.
      putExtra(Intent.EXTRA_TITLE, java.io.File(target).name) }
    startActivityForResult(i, REQ_EXPORT)
  }
}
