/*
 * Turns a file into its absolute path, as a string-joining transform.
 */
package com.jalveren.editor

import java.io.File

/** 将文件映射为其绝对路径。 */
internal object BuildApkEnvPathFormatter : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = file.absolutePath
}
