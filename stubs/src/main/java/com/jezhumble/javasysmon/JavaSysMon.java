/*
 * Stands in for JavaSysMon of the javasysmon library (com.jezhumble:javasysmon), which no Maven
 * repository serves. Only the members the web app calls are here; they read this machine's real
 * figures from the JDK and /proc.
 */
package com.jezhumble.javasysmon;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.management.OperatingSystemMXBean;

/**
 * Operating system name, processor count, memory and uptime of the machine.
 */
public class JavaSysMon {

    private final OperatingSystemMXBean os =
            (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

    public String osName() {
        return System.getProperty("os.name");
    }

    public int numCpus() {
        return Runtime.getRuntime().availableProcessors();
    }

    public MemoryStats physical() {
        return new MemoryStats(os.getFreeMemorySize(), os.getTotalMemorySize());
    }

    public MemoryStats swap() {
        return new MemoryStats(os.getFreeSwapSpaceSize(), os.getTotalSwapSpaceSize());
    }

    /**
     * @return seconds since the machine booted (from /proc/uptime), or 0 where that cannot be read
     */
    public long uptimeInSeconds() {
        try {
            String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime")), StandardCharsets.US_ASCII);
            return (long) Double.parseDouble(uptime.trim().split("\\s+")[0]);
        } catch (IOException e) {
            return 0;
        }
    }
}
