/*
 * Shared helpers for the Robolectric tests: they start MainActivity, find its WebView and the
 * bridge registered on it, and poll for conditions. Page builds its own Bridge whose evaluated
 * JavaScript is collected as strings. Page.install serves a mirror folder through LoopbackMirror
 * before asking the bridge for each runtime. output and exitOf read the run callbacks from the
 * collected calls.
 */
package com.jalveren.editor

import android.view.ViewGroup
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.LoopbackMirror

fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
/**
 * The WebView is expected to be the first child of the content view.
 */
fun MainActivity.webView() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as NeonWebView
fun MainActivity.neonBridge() = shadowOf(webView()).getJavascriptInterface("NeonBridge") as Bridge

fun waitFor(seconds: Int = 60, done: () -> Boolean) {
  val end = System.currentTimeMillis() + seconds * 1000L
  // Polls every 20 ms and fails the test once the deadline passes.
  while (!done()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20) }
}

/** A Bridge on a started MainActivity, its evalJs collected. */
class Page {
  /**
   * The test reads this list while the bridge's callback keeps adding to it, so the list is
   * copy-on-write.
   */
  val js = CopyOnWriteArrayList<String>()
  val activity = startApp()
  val bridge = Bridge(activity) { js.add(it) }
  val ws: File get() = bridge.workspaceDir()

  /** The progress calls for [id] so far. */
  fun progress(id: String) = js.filter { it.contains("onInstallProgress(\"$id\"") }

  fun install(vararg ids: String, mirror: File = File("target/mirror")) {
    LoopbackMirror.serve(mirror)
    for (id in ids) {
      val before = progress(id).size
      bridge.installRuntime(id)
      // An install ends with a progress call at 100 (done) or at 0 (failed). Only calls after this
      // install began count, so installing an id again waits for new calls.
      waitFor(180) { progress(id).drop(before).any { it.contains("\",100,") || it.contains("\",0,") } }
    }
  }

  /**
   * Output calls are joined and escaped slashes are undone, so paths can be compared as plain
   * text.
   */
  fun output() = js.filter { it.contains("onRunOutput(") }.joinToString("\n").replace("\\/", "/")

  /** Waits for the next onRunExit and gives its code; the collected calls are cleared first. */
  fun exitOf(start: () -> Unit): Int {
    js.clear(); start()
    waitFor(300) { js.any { it.contains("onRunExit(") } }
    // The exit code is the text up to the closing parenthesis, so onRunExit(3) gives 3.
    return js.first { it.contains("onRunExit(") }.substringAfter("onRunExit(").substringBefore(")").toInt()
  }
}
