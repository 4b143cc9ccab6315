/*
 * Returns a file's name as a character sequence, invoked like a function.
 */
package com.jalveren.editor

import java.io.File

internal object BinNameFunction {
  operator fun invoke(it: File): CharSequence = it.name
}
