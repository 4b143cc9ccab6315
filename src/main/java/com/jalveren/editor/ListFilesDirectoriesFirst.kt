/*
 * Sort key that puts directories first, since false orders before true.
 */
package com.jalveren.editor

import java.io.File

/** 目录排在文件之前：目录的 key 为 false，排序时在前。 */
internal object ListFilesDirectoriesFirst : (File) -> Comparable<*> {
    override fun invoke(f: File): Comparable<*> = !f.isDirectory
}
