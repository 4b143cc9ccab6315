/*
 * Exercises the bridge's file, picker, settings, keyboard and back-button handling on a started
 * MainActivity. Every test instance starts the app in a field initializer, pops the permission
 * request the activity launches, and takes the bridge and workspace path from it. The file test
 * checks listing order, creation, reading and the size limit, then repeats every operation on
 * paths outside the workspace and expects each one to be refused. The picker tests deliver
 * activity results through Robolectric's shadows and read the JavaScript the bridge evaluates in
 * the WebView.
 */
package com.jalveren.editor

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.input.InputManager
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.text.InputType
import android.view.InputDevice
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FilesTest {
  /**
   * Popping the request here leaves the queue empty, so the later null checks and picker lookups
   * see only what each test triggers.
   */
  private val a = startApp().also { shadowOf(it).nextStartedActivityForResult } // the permission request
  private val b = a.neonBridge()
  private val ws = b.workspacePath()
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * listFiles returns a JSON array of objects; only their name fields are kept, in the order
   * given.
   */
  private fun names(dir: String) = JSONArray(b.listFiles(dir)).let { arr -> List(arr.length()) { arr.getJSONObject(it).getString("name") } }

  @Test fun browseEditAndManageFilesInsideTheWorkspace() {
    for (n in listOf("b.txt", "A.txt")) assertTrue(b.createFile("$ws/$n"))
    for (n in listOf("z", "Y")) assertTrue(b.createDir("$ws/$n"))
    // Directories come before files, and case is ignored within each group: Y comes before z, and
    // A.txt before b.txt.
    assertEquals(listOf("Y", "z", "A.txt", "b.txt"), names(ws))
    // createFile refuses a file that already exists.
    assertFalse(b.createFile("$ws/b.txt"))
    // writeFile creates the missing n and e parent directories.
    assertTrue(b.writeFile("$ws/n/e/w.txt", "你好"))
    assertEquals("你好", b.readFile("$ws/n/e/w.txt"))
    // This file is one byte over 4 MiB, so readFile gives null instead of its content.
    File("$ws/big").writeBytes(ByteArray(4 * 1024 * 1024 + 1))
    assertNull(b.readFile("$ws/big"))
    assertTrue(b.renamePath("$ws/n", "$ws/m") && File("$ws/m/e/w.txt").isFile && !File("$ws/n").exists())
    assertTrue(b.deletePath("$ws/m") && !File("$ws/m").exists())

    // This sibling directory's path begins with the workspace path, yet it is expected to count as
    // outside, just like the ../ path.
    File(ws + "2").mkdirs(); File(ws + "2/s.txt").writeText("x")
    for (out in listOf("$ws/../x.txt", ws + "2/s.txt")) {
      // Listing the parent of an outside path gives an empty array.
      assertEquals("[]", b.listFiles(File(out).parent!!))
      assertNull(b.readFile(out))
      assertFalse(b.writeFile(out, "x") || b.createFile(out) || b.createDir("$out.d") || b.deletePath(out))
      assertFalse(b.renamePath("$ws/b.txt", out) || b.renamePath(out, "$ws/in.txt"))
      // Exporting an outside file must not open the save picker.
      b.exportFile(out)
      assertNull(shadowOf(a).nextStartedActivityForResult)
    }
    // The outside file keeps its content after every refused write.
    assertEquals("x", File(ws + "2/s.txt").readText())
  }

  @Test fun importAndExportThroughThePickers() {
    b.importFile()
    val pick = shadowOf(a).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
    val uri = Uri.parse("content://docs/1")
    // The provider serves the bytes to import, and the cursor below gives their display name.
    shadowOf(a.contentResolver).registerInputStream(uri, "导入内容".byteInputStream())
    shadowOf(a.contentResolver).setCursor(uri, object : BaseCursor() {
      override fun getColumnIndex(name: String) = if (name == OpenableColumns.DISPLAY_NAME) 0 else -1
      override fun moveToFirst() = true
      // The display name tries to climb out of the workspace; the import is expected to keep only
      // the file name, so it lands at ws/notes.txt.
      override fun getString(i: Int) = "../notes.txt"
      override fun close() {}
    })
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
    val web = shadowOf(a.webView())
    // The callback can come later, so the main looper is idled repeatedly, for up to ten seconds,
    // until a call carrying a path string is evaluated.
    waitFor(10) { idle(); web.lastEvaluatedJavascript?.contains("onImported(\"") == true }
    assertEquals("window.onImported && window.onImported(\"$ws/notes.txt\")", web.lastEvaluatedJavascript)
    assertEquals("导入内容", File("$ws/notes.txt").readText())
    // A cancelled pick reports null to the page.
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null); idle()
    assertEquals("window.onImported && window.onImported(null)", web.lastEvaluatedJavascript)

    b.exportFile("$ws/notes.txt")
    val save = shadowOf(a).nextStartedActivityForResult
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.action)
    // The save picker proposes the source file's name as the title.
    assertEquals("notes.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE))
    val dest = Uri.parse("content://docs/2"); val bytes = ByteArrayOutputStream()
    shadowOf(a.contentResolver).registerOutputStream(dest, bytes)
    shadowOf(a).receiveResult(save.intent, Activity.RESULT_OK, Intent().setData(dest))
    // The bytes written to the chosen destination must match the workspace file exactly.
    assertArrayEquals(File("$ws/notes.txt").readBytes(), bytes.toByteArray())
  }

  @Test fun settingsRotationLockAndHardwareKeyboard() {
    b.setSetting("s_theme", "dark")
    assertEquals("dark", b.getSetting("s_theme", "light"))
    // An unset key returns the given default.
    assertEquals("light", b.getSetting("s_never", "light"))
    // Locking requests sensor portrait; unlocking requests full sensor.
    b.setOrientationLock(true)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
    b.setOrientationLock(false)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.requestedOrientation)

    val web = a.webView()
    val im = shadowOf(a.getSystemService(InputManager::class.java))
    // Registers a keyboard device of the given type with the shadow InputManager.
    fun keys(id: Int, type: Int) = im.addInputDevice(InputDevice.Builder().setId(id).setName("kb$id")
      .setSources(InputDevice.SOURCE_KEYBOARD).setKeyboardType(type).build())
    // a phone's power and volume buttons are no keyboard to type on
    keys(6, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
    // With only a non-alphabetic keyboard attached, the hide setting leaves the input type as
    // text.
    b.setSetting("s_hardkbHide", "1")
    assertEquals(InputType.TYPE_CLASS_TEXT, EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT }.also { web.onCreateInputConnection(it) }.inputType)
    keys(7, InputDevice.KEYBOARD_TYPE_ALPHABETIC)
    val imm = a.getSystemService(InputMethodManager::class.java)!!
    // Once an alphabetic keyboard is present, the setting decides: with 1 the WebView reports
    // TYPE_NULL and is not a text editor, so the soft keyboard stays hidden; with 0 it stays
    // visible.
    for ((pref, hidden) in listOf("0" to false, "1" to true)) {
      b.setSetting("s_hardkbHide", pref)
      val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT }
      web.onCreateInputConnection(info)
      assertEquals(hidden, info.inputType == InputType.TYPE_NULL)
      if (hidden) assertFalse(web.onCheckIsTextEditor())
      imm.showSoftInput(web, 0)
      // The configuration change must re-apply the choice after the explicit showSoftInput.
      a.onConfigurationChanged(a.resources.configuration)
      assertEquals(!hidden, shadowOf(imm).isSoftInputVisible)
    }
  }

  @Test fun backGoesToThePageFirstThenCloses() {
    val web = shadowOf(a.webView())
    for (answer in listOf("true", "false")) {
      // Back first asks the page through evaluateJavascript, and the test answers through the
      // stored callback: true keeps the activity, false finishes it.
      @Suppress("DEPRECATION") a.onBackPressed(); idle()
      web.lastEvaluatedJavascriptCallback.onReceiveValue(answer); idle()
      assertEquals(answer == "false", a.isFinishing)
    }
    // A fresh activity is used because a is finishing by now.
    val other = startApp()
    other.neonBridge().toast("已保存")
    assertEquals("已保存", ShadowToast.getTextOfLatestToast())
    other.neonBridge().finishApp()
    assertTrue(other.isFinishing)
  }
}
