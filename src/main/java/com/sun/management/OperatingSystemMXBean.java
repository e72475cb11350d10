/*
 * Declares queries for process CPU load and total physical memory size.
 */
package com.sun.management;

public interface OperatingSystemMXBean {

    double getProcessCpuLoad();

    long getTotalPhysicalMemorySize();
}
