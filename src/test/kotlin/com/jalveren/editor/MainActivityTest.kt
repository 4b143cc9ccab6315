/*
 * Checks MainActivity's startup with the rotation lock already stored: it loads the bundled
 * index.html, applies sensor portrait and requests a permission with code 100. Granting write
 * storage while storage is mounted then moves the workspace to a JalveRen folder and reloads the
 * page.
 */
package com.jalveren.editor

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun startsWithPageBridgeRotationLockAndPermissionRequest() {
    val app = RuntimeEnvironment.getApplication()
    // commit writes synchronously, so the setting is in place before the activity reads it.
    app.getSharedPreferences("neon_settings", Context.MODE_PRIVATE).edit().putString("s_rotLock", "1").commit()
    val a = startApp()
    val web = shadowOf(a.webView())
    assertEquals("file:///android_asset/index.html", web.lastLoadedUrl)
    // The page itself must refer to NeonBridge, the name under which the bridge is registered.
    assertTrue(a.assets.open("index.html").reader().readText().contains("NeonBridge"))
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.requestedOrientation)
    assertEquals(100, shadowOf(a).lastRequestedPermission.requestCode)

    val before = a.neonBridge().workspacePath()
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    // The grant result 0 is PackageManager.PERMISSION_GRANTED.
    a.onRequestPermissionsResult(100, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0))
    // Idling runs the queued reload before it is checked.
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("window.location.reload()", web.lastEvaluatedJavascript)
    assertNotEquals(before, a.neonBridge().workspacePath())
    assertTrue(a.neonBridge().workspacePath().endsWith("/JalveRen"))
  }
}
