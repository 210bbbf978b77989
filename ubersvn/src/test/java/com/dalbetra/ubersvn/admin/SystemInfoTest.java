package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The system figures are those of this machine, as the JDK and /proc give them.
 */
public class SystemInfoTest {

    private static long meminfoBytes(String key) throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"), StandardCharsets.US_ASCII)) {
            if (line.startsWith(key + ":")) {
                return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024;
            }
        }
        throw new AssertionError(key + " not in /proc/meminfo");
    }

    private static long procUptime() throws Exception {
        String uptime = new String(Files.readAllBytes(Paths.get("/proc/uptime")), StandardCharsets.US_ASCII);
        return (long) Double.parseDouble(uptime.split("\\s+")[0]);
    }

    @Test
    public void cpusAndMemoryAreThoseOfThisMachine() throws Exception {
        assertEquals(System.getProperty("os.name"), SystemInfo.getOsName());
        assertEquals(Runtime.getRuntime().availableProcessors(), SystemInfo.getCpuCount());
        assertEquals(meminfoBytes("MemTotal"), SystemInfo.getPhysicalMemory().getTotalBytes());
        assertEquals(meminfoBytes("SwapTotal"), SystemInfo.getSwapMemory().getTotalBytes());
        long free = SystemInfo.getPhysicalMemory().getFreeBytes();
        assertTrue(free > 0 && free <= meminfoBytes("MemTotal"));
    }

    @Test
    public void uptimeIsThatOfThisMachine() throws Exception {
        long before = procUptime();
        String uptime = SystemInfo.getUptimeString();
        long after = procUptime();
        assertTrue(uptime, uptime.equals(SystemInfo.formatUptime(before)) || uptime.equals(SystemInfo.formatUptime(after)));
    }
}
