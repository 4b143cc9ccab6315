/*
 * Returns true only for an exact match with one fixed jar path string.
 */
package com.jalveren.editor

internal object PlatformJarCheck {
  operator fun invoke(it: String): Boolean = it == "android-34/android.jar"
}
