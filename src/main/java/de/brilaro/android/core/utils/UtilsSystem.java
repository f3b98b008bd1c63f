package de.brilaro.android.core.utils;

import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The constants are computed once at class initialization. A failure to read the proc files makes
 * that initialization fail.
 */
public class UtilsSystem {

    /**
     * The bogoMIPS of the device
     */
    public static final float BOGO_MIPS = getBogoMIPS();

    /**
     * The number of known processors
     */
    public static final int PROCESSORS = getProcessors();

    /**
     * Device RAM memory
     */
    public static final long TOTAL_DEVICE_MEMORY = getTotalDeviceMemory();

    /**
     * Returns the device memory in bytes, read from /proc/meminfo but at least 512 MiB.
     *
     * @return
     */
    public static long getTotalDeviceMemory() {
        // lower bound for the reported memory
        long minimumRam = (long) (512 * Math.pow(1024, 2));

        File f = new File("/proc/meminfo");

        List<String> lines = UtilsString.loadTextLinesFromFile(f);
        String[] split = lines.get(0).split(Pattern.quote(" "));
        // Takes the second-to-last token of the first line. "MemTotal: 2048000 kB" gives 2048000 *
        // 1024 bytes.
        long result = Long.parseLong(split[split.length - 2]) * 1024;
        // Results below 512 MiB (536870912 bytes) are raised to it.
        if (result < minimumRam) {
            result = minimumRam;
        }
        return result;
    }

    private static int getProcessors() {
        int base = Runtime.getRuntime().availableProcessors();
        // Checks at most cpu0 to cpu15 and stops at the first missing directory. base only ever
        // grows, to a cpu index above it.
        for (int i = 0; i < 16; i++) {
            File f = new File("/sys/devices/system/cpu/cpu" + i);
            if (!f.exists()) {
                break;
            } else {
                if (i > base) {
                    Log.w(UtilsSystem.class, "found even more cpus, now ", i);
                    base = i;
                }
            }
        }
        return base;
    }
    /**
     * Reads the bogoMIPS value from /proc/cpuinfo, or -1 if it can't be determined.
     *
     * @return
     */
    public static float getBogoMIPS() {
        File f = new File("/proc/cpuinfo");

        List<String> lines = UtilsString.loadTextLinesFromFile(f);
        for (String s : lines) {
            if (s.startsWith("Bogo")) {
                // Skips the fixed-width label; Float.parseFloat ignores the leading whitespace
                // that remains.
                String mips = s.substring(10);

                try {
                    float fmps = Float.parseFloat(mips);
                    Log.d(UtilsSystem.class, "bogoMIPS: " + fmps);
                    return fmps;
                } catch (Exception e) {
                    Log.d(UtilsSystem.class, "can't get bogoMIPS");
                    return -1;
                }
            }
        }
        // -1 also when no line starts with "Bogo".
        return -1;
    }

}
