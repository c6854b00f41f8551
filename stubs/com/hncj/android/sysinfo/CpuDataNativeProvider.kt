/*
 * Stand-in for the native CPU-name library, which is not served here: the name that the machine
 * reports in /proc/cpuinfo ("model name" or "Hardware"), else the JVM's os.arch.
 */
package com.hncj.android.sysinfo

import java.io.File

object CpuDataNativeProvider {
    @JvmStatic
    fun getCpuName(): String {
        val line = runCatching { File("/proc/cpuinfo").readLines() }.getOrDefault(emptyList())
            .firstOrNull { it.startsWith("model name") || it.startsWith("Hardware") }
        return line?.substringAfter(':')?.trim() ?: System.getProperty("os.arch").orEmpty()
    }
}
