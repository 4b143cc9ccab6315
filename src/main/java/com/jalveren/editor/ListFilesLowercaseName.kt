/*
 * Case-insensitive sort key that uses root-locale lowercasing, so the device language does not
 * change the order.
 */
package com.jalveren.editor

import java.io.File
import java.util.Locale

/** 文件名按 Locale.ROOT 小写后排序。 */
internal object ListFilesLowercaseName : (File) -> Comparable<*> {
    override fun invoke(f: File): Comparable<*> = f.name.lowercase(Locale.ROOT)
}
