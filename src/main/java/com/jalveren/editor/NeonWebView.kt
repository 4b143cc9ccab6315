package com.jalveren.editor

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.InputDevice
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView

class NeonWebView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

  fun hasPhysicalKeyboard(): Boolean {
    val ids = InputDevice.getDeviceIds()
    for (id in ids) {
      val d = InputDevice.getDevice(id) ?: continue
      val src = d.sources
      // Virtual devices are skipped because the system always reports a virtual keyboard even when
      // none is attached; a non-alphabetic keyboard, such as a phone's power and volume keys, is no
      // keyboard to type on.
      if ((src and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && !d.isVirtual &&
        d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return true
    }
    return false
  }

  fun shouldSuppressSoftInput(): Boolean {
    val pref = context.getSharedPreferences("neon_settings", Context.MODE_PRIVATE)
      .getString("s_hardkbHide", "1")
    // The setting defaults to "1", so suppression is on unless turned off.
    if (pref != "1") return false
    return hasPhysicalKeyboard()
  }

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    val ic = super.onCreateInputConnection(outAttrs)
    // TYPE_NULL tells the input method there is no text field, so no soft keyboard appears while
    // keys still arrive.
    if (shouldSuppressSoftInput()) {
      outAttrs.inputType = InputType.TYPE_NULL
      outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_FULLSCREEN or
        EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NONE
    }
    return ic
  }

  override fun onCheckIsTextEditor(): Boolean {
    // Reporting no text editor stops the system from showing the keyboard automatically on focus.
    if (shouldSuppressSoftInput()) return false
    return super.onCheckIsTextEditor()
  }
}
