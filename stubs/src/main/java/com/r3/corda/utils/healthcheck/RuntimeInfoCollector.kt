// Stands in for the platform's health-check collector: real figures of the running JVM and machine.
package com.r3.corda.utils.healthcheck

import java.lang.management.ManagementFactory
import java.time.Duration

object RuntimeInfoCollector {
    fun collect(): String {
        val runtime = Runtime.getRuntime()
        val os = ManagementFactory.getOperatingSystemMXBean()
        val uptime = Duration.ofMillis(ManagementFactory.getRuntimeMXBean().uptime)
        return listOf(
            "JVM: ${System.getProperty("java.vm.name")} ${System.getProperty("java.version")}",
            "OS: ${os.name} ${os.version} (${os.arch}), processors: ${os.availableProcessors}, load average: ${os.systemLoadAverage}",
            "Memory: used ${(runtime.totalMemory() - runtime.freeMemory()) / MB} MB, total ${runtime.totalMemory() / MB} MB, max ${runtime.maxMemory() / MB} MB",
            "Uptime: $uptime"
        ).joinToString("\n")
    }

    private const val MB = 1024 * 1024
}
