/*
 * Installs runtimes from the local mirror and checks the status JSON, the rule of one install at a
 * time, dependency unpacking and uninstall. It also checks the failures that come from an empty
 * mirror.
 */
package com.jalveren.editor

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
  @Test fun installReportsStatusThenUninstallClearsIt() {
    val p = Page()
    p.install("termux", "python", "gradle", "ndk")
    // a second install while the platform's runs is refused
    p.bridge.installRuntime("platform")
    waitFor { p.progress("platform").isNotEmpty() }
    p.install("node")
    // The refused install gets a single progress call at 0 with a message.
    assertTrue(p.progress("node").single().endsWith("(\"node\",0,\"已有安装任务进行中，请稍后再试\")"))
    waitFor(180) { p.progress("platform").any { it.contains(",100,") } }

    val st = JSONObject(p.bridge.runtimeStatus())
    // Each id listed here must report installed, an existing path, this version and a final
    // progress call at 100.
    val versions = mapOf("termux" to "bootstrap", "python" to "3.11.7", "gradle" to "8.7", "ndk" to "clang/cmake", "platform" to "android-34")
    for ((id, v) in versions) {
      val o = st.getJSONObject(id)
      assertTrue(id, o.getBoolean("installed") && File(o.getString("path")).isFile)
      assertEquals(v, o.getString("version"))
      assertTrue(p.progress(id).last().contains(",100,"))
    }
    // The python executable sits under runtime/python in the app's files directory.
    assertEquals("/usr/bin/python3", st.getJSONObject("python").getString("path").substringAfter("/runtime/python"))
    assertFalse(st.getJSONObject("node").getBoolean("installed"))
    // python's dependencies: one with a version constraint (a plain tar), one chosen from alternatives (gzip)
    val usr = File(p.activity.filesDir, "runtime/python/usr/share/doc")
    assertTrue(File(usr, "libc++/README").isFile && File(usr, "libffi/README").isFile)

    // Uninstalling clears installed, path and version.
    p.bridge.uninstallRuntime("python")
    val o = JSONObject(p.bridge.runtimeStatus()).getJSONObject("python")
    assertEquals(listOf(false, "", ""), listOf(o.getBoolean("installed"), o.getString("path"), o.getString("version")))
  }

  @Test fun mirrorWithoutIndexEndsInError() {
    val p = Page()
    // With no package index, node fails at the index lookup, and termux's download gets a 404 from
    // the mirror server.
    p.install("node", "termux", mirror = File("target/empty-mirror"))
    assertTrue(p.progress("node").last().endsWith("(\"node\",0,\"所有镜像均无法获取软件包索引\")"))
    assertTrue(p.progress("termux").last().endsWith("(\"termux\",0,\"HTTP 404\")"))
  }
}
