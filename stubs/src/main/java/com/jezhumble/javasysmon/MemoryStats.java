/*
 * Stands in for MemoryStats of the javasysmon library (com.jezhumble:javasysmon), which no Maven
 * repository serves. Only the members the web app calls are here.
 */
package com.jezhumble.javasysmon;

/**
 * Free and total bytes of a kind of memory (physical or swap).
 */
public class MemoryStats {

    private final long freeBytes;
    private final long totalBytes;

    public MemoryStats(long freeBytes, long totalBytes) {
        this.freeBytes = freeBytes;
        this.totalBytes = totalBytes;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
