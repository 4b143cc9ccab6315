/*
 * Maps each PATH entry file to its absolute path for joining.
 */
package com.jalveren.editor

import java.io.File

/** 将 PATH 条目映射为其绝对路径。 */
internal object BuildApkPathEntryFormatter : (File) -> CharSequence {
    override fun invoke(file: File): CharSequence = file.absolutePath
}
