/*
 * Checks that the bridge creates Android project skeletons from a JSON spec and builds them into
 * signed debug APKs, and that bad specs and missing toolchain pieces are refused. The create
 * helper sends the spec as a JSON string and parses the reply. The build helper runs
 * buildAndroidApk through Page.exitOf, checks the APK's zip entries, then asks apksigner for the
 * certificate. The build test installs termux, jdk, buildtools, kotlinc and platform first. The
 * refusal test installs termux and then jdk between attempts, so each attempt gets one check
 * further.
 */
package com.jalveren.editor

import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidProjectTest {
  /**
   * With the defaults this is a Kotlin app in com.example.app with minSdk 26 and compileSdk 34;
   * the reply is parsed back so tests can read ok, path and error.
   */
  private fun Page.create(name: String, lang: String = "kotlin", pkg: String = "com.example.app", min: Int = 26, compile: Int = 34) =
    JSONObject(bridge.createAndroidProject(JSONObject().put("name", name).put("pkg", pkg).put("minSdk", min).put("compileSdk", compile).put("lang", lang).toString()))

  /** Builds [proj] and gives apksigner's account of the APK's signing certificate. */
  private fun build(p: Page, proj: File, name: String): String {
    // exitOf clears the collected JavaScript calls first, so output() below holds only this
    // build's lines.
    val code = p.exitOf { p.bridge.buildAndroidApk(proj.path) }
    assertTrue(p.output(), code == 0 && p.output().contains("✓ 构建成功"))
    val apk = File(proj, "$name-debug.apk")
    // The APK is opened as a zip to check that it holds compiled code and a resource table.
    val names = ZipFile(apk).use { z -> z.entries().toList().map { it.name } }
    assertTrue(names.toString(), names.containsAll(listOf("classes.dex", "resources.arsc")))
    // apksigner must be on the host PATH; stderr is merged into the output, so any failure text
    // lands in certs and shows in the assertion message.
    val verify = ProcessBuilder("apksigner", "verify", "--print-certs", apk.path).redirectErrorStream(true).start()
    val certs = verify.inputStream.reader().readText()
    assertEquals(certs, 0, verify.waitFor())
    return certs
  }

  @Test fun createsAndBuildsSignedApks() {
    val p = Page()
    p.install("termux", "jdk", "buildtools", "kotlinc", "platform")
    for ((name, lang) in listOf("KotApp" to "kotlin", "JavApp" to "java")) {
      val r = p.create(name, lang)
      assertTrue(r.toString(), r.getBoolean("ok"))
      // lastAndroidProject must report the project that was just created.
      assertEquals(r.getString("path"), p.bridge.lastAndroidProject())
      val proj = File(r.getString("path"))
      // The source sits under the package path, so the default com.example.app becomes
      // com/example/app.
      val src = if (lang == "kotlin") "MainActivity.kt" else "MainActivity.java"
      for (f in listOf("build.sh", "settings.gradle", "app/build.gradle", "app/src/main/AndroidManifest.xml",
          "app/src/main/java/com/example/app/$src", "app/src/main/res/layout/activity_main.xml")) assertTrue(f, File(proj, f).isFile)
      val certs = build(p, proj, name)
      // a rebuild signs with the same key, so the installed app can be updated
      if (lang == "java") assertEquals(certs, build(p, proj, name))
    }
  }

  @Test fun refusesBadSpecsClampsSdksAndNeedsToolchain() {
    val p = Page()
    // The three refusals are a blank name, a name beginning with a digit and a one-segment
    // package; each must give ok false with its own error text.
    val refusals = listOf(p.create(" ") to "项目名不能为空", p.create("1x") to "项目名只能包含字母/数字/下划线",
      p.create("Ok", pkg = "app") to "包名格式如 com.example.myapp")
    for ((r, msg) in refusals) assertEquals(listOf(false, msg), listOf(r.getBoolean("ok"), r.getString("error")))
    // minSdk 21 and compileSdk 35 are out of range and are expected to be written into
    // app/build.gradle as 24 and 34.
    val proj = File(p.create("Clamp", "java", min = 21, compile = 35).getString("path"))
    // A name whose directory already exists is refused.
    assertEquals("目录 Clamp 已存在", p.create("Clamp").getString("error"))
    assertTrue(File(proj, "app/build.gradle").readText().let { it.contains("minSdk 24") && it.contains("compileSdk 34") })

    // Each step pairs a build path with setup run before it: a path leaving the workspace, the
    // workspace itself (no build.sh), the project with nothing installed, then with termux, then
    // with termux and jdk. Installs persist between steps.
    val steps = listOf<Pair<String, () -> Unit>>(p.ws.path + "/../Clamp" to {}, p.ws.path to {}, proj.path to {},
      proj.path to { p.install("termux") }, proj.path to { p.install("jdk") })
    val messages = listOf("路径校验失败", "未找到 build.sh", "需要先安装 Termux 环境", "需要先在 SDK 面板安装 OpenJDK 17", "Android Platform 34")
    for ((i, step) in steps.withIndex()) {
      step.second()
      // Every refusal ends with onRunExit(-1) and a message matched in the same order.
      assertEquals(-1, p.exitOf { p.bridge.buildAndroidApk(step.first) })
      assertTrue(p.output(), p.output().contains(messages[i]))
    }
  }
}
