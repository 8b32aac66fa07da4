/*
 * Parses a text dump of top-style output into a CpuInfo. A summary line with %cpu and %idle tokens
 * gives the busy fraction. A header line with CPU and THREAD columns fixes which tokens to read
 * from later rows. Rows beginning with this process's pid give per-thread usage, divided by the
 * core count. Every trimmed, non-empty line is offered to both parsers in file order.
 */
package com.netease.nrtc.monitor;

import android.os.Process;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

public class CpuInfoReader {

    /**
     * Returns null only when the file does not exist. A read error is printed and whatever was
     * parsed so far is returned.
     */
    public static CpuInfo readCpuInfo(String filename) {
        File file = new File(filename);
        if (!file.exists()) {
            return null;
        }

        CpuInfo result = new CpuInfo();
        BufferedReader reader = null;
        try {
            InputStream is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!TextUtils.isEmpty(line)) {
                    parseCpuLine(line, result);
                    parseThreadLine(line, result);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    private static void parseThreadLine(String line, CpuInfo info) {
        // 解析top输出中本进程各线程的cpu占用
        if (!info.hasColumns()) {
            int[] index = new int[2];
            index[0] = findCpuColumn(line);
            index[1] = findThreadColumn(line);
            info.setColumns(index[0], index[1]);

        }
        if (!info.hasColumns()) {
            return;
        }

        int cpuColumn = info.getCpuColumn();
        int threadColumn = info.getThreadColumn();

        // Only rows whose text begins with this process's pid are treated as thread rows.
        if (line.startsWith(String.valueOf(Process.myPid()))) {

            String[] tokens = line.split("\\s+");
            // Rows with too few tokens to reach both columns are skipped.
            if (tokens.length <= Math.max(cpuColumn, threadColumn)) {
                return;
            }

            String cpuS = tokens[cpuColumn];
            // Values such as "25%" lose the trailing percent sign before parsing.
            if (cpuS.endsWith("%")) {
                cpuS = cpuS.substring(0, cpuS.lastIndexOf('%'));
            }

            float cpu = Float.parseFloat(cpuS);
            // Normalises to a fraction of the whole machine: 25 on 8 cores gives 25 / 8 / 100 =
            // 0.03125.
            cpu = cpu / Runtime.getRuntime().availableProcessors() / 100.0F;
            info.addThread(tokens[threadColumn], cpu);
        }
    }

    private static int findCpuColumn(String line) {
        // Returns the index of the first whitespace-separated token containing "CPU", so a header
        // token like "CPU%" also matches; -1 when absent.
        if (line.contains("CPU")) {
            String[] tokens = line.split("\\s+");
            for (int i = 0; i < tokens.length; ++i) {
                if (tokens[i].contains("CPU")) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void parseCpuLine(String line, CpuInfo info) {
        // 解析top输出中的总体cpu行
        if (info.isCpuSet()) {
            return;
        }

		/*
        700%cpu	200%user	  0%nice	 47%sys	453%idle	  0%iow	  0%irq
		2600%cpu	268%user	  0%nice	 97%sys	2235%idle	  0%iow	  0%irq	 0%sirq
		*/
        if (line.contains("%cpu") && line.contains("%idle")) {
            String[] tokens = line.split("\\s+");
            int cpu = 0;
            int idle = 0;
            for (String token : tokens) {
                if (token.contains("%cpu")) {
                    cpu = Integer.parseInt(token.replaceAll("%cpu", ""));
                } else if (token.contains("%idle")) {
                    idle = Integer.parseInt(token.replaceAll("%idle", ""));
                }
            }

            // cpu stays 0 when no %cpu token is found or it reads 0, and returning here avoids
            // dividing by zero.
            if (cpu == 0) { // ignore
                return;
            }

            // With 700%cpu and 453%idle the busy fraction is (700 - 453) / 700 ≈ 0.353.
            float cpuFloat = ((float) (cpu - idle)) / ((float) cpu);
            info.setCpu(cpuFloat);
        }
    }

    private static int findThreadColumn(String line) {
        // Same lookup as findCpuColumn, for the first token containing "THREAD".
        if (line.contains("THREAD")) {
            String[] tokens = line.split("\\s+");
            for (int i = 0; i < tokens.length; ++i) {
                if (tokens[i].contains("THREAD")) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Result holder. A column index of -1 means not yet found, and cpuSet tells whether a summary
     * line was parsed.
     */
    public static class CpuInfo {
        private float cpu;
        private boolean cpuSet;
        private int cpuColumn = -1;
        private int threadColumn = -1;
        /**
         * Holds CpuThreadInfo entries in the order their rows appeared.
         */
        private List threads;

        CpuInfo() {
            threads = new LinkedList();
        }

        void setCpu(float cpu) {
            this.cpu = cpu;
            cpuSet = true;
        }

        void setColumns(int cpuColumn, int threadColumn) {
            this.cpuColumn = cpuColumn;
            this.threadColumn = threadColumn;
        }

        void addThread(String name, float cpu) {
            threads.add(new CpuThreadInfo(name, cpu));
        }

        boolean isCpuSet() {
            return cpuSet;
        }

        boolean hasColumns() {
            // Both columns must be known before any thread row is parsed.
            return cpuColumn != -1 && threadColumn != -1;
        }

        int getCpuColumn() {
            return cpuColumn;
        }

        int getThreadColumn() {
            return threadColumn;
        }

        public float getCpu() {
            return cpu;
        }

        public List getThreads() {
            return threads;
        }

        @Override
        public String toString() {
            return "CpuInfo{" +
                    "cpu=" + cpu +
                    ", threads=" + threads +
                    '}';
        }
    }

    /**
     * One thread row: the name token and its usage as a fraction of all cores.
     */
    public static class CpuThreadInfo {
        private String name;
        private float cpuUsage;

        CpuThreadInfo(String name, float cpuUsage) {
            this.name = name;
            this.cpuUsage = cpuUsage;
        }

        public String getName() {
            return name;
        }

        public float getCpuUsage() {
            return cpuUsage;
        }

        @Override
        public String toString() {
            return "CpuThreadInfo{" +
                    "name='" + name + '\'' +
                    ", cpu=" + cpuUsage +
                    '}';
        }
    }

}
