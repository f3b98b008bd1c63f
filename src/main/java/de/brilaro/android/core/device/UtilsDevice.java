/*
 * Reads device facts from the Linux proc and sys files once, when the class is loaded, and keeps
 * them as constants. An exception thrown while reading them surfaces on first use of the class.
 */
package de.brilaro.android.core.device;

import de.brilaro.android.core.utils.UtilsString;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

public class UtilsDevice
{
    public static final float BOGO_MIPS = getBogoMIPS();
    public static final int PROCESSORS = getProcessors();
    public static final long TOTAL_DEVICE_MEMORY = getTotalDeviceMemory();

    public static long getTotalDeviceMemory()
    {
        File memInfo = new File("/proc/meminfo");
        List<String> lines = UtilsString.loadTextLinesFromFile(memInfo);
        String memTotal = lines.get(0);
        String[] spl = memTotal.split(Pattern.quote(" "));
        // Takes the second-to-last token, so "MemTotal: 2048000 kB" yields 2048000 even when runs
        // of spaces leave empty tokens; times 1024 gives 2097152000 bytes.
        String memTotalInKb = spl[spl.length - 2];
        long res = Long.parseLong(memTotalInKb);
        res *= 1024;
        return res;
    }

    private static int getProcessors()
    {
        int availableProcessorsRuntime = Runtime.getRuntime().availableProcessors();

        // Probes cpu0 to cpu15 and stops at the first missing directory: with a runtime count of 2
        // and cpu0 to cpu3 present, i=3 raises the result to 3 and the missing cpu4 returns it.
        for (int i = 0; i < 16; i++)
        {
            File f = new File("/sys/devices/system/cpu/cpu" + i);
            if (!f.exists())
            {
                return availableProcessorsRuntime;
            }
            if (i > availableProcessorsRuntime)
            {
                Log.w(UtilsDevice.class, "found even more cpus, now ", i);
                availableProcessorsRuntime = i;
            }
        }
        return availableProcessorsRuntime;
    }

    public static float getBogoMIPS()
    {
        File f = new File("/proc/cpuinfo");
        List<String> lines = UtilsString.loadTextLinesFromFile(f);
        for (String line : lines)
        {
            if (line.startsWith("Bogo"))
            {
                float res;
                // parseFloat trims leftover whitespace; a parse failure or no Bogo line gives -1.
                String sub = line.substring(10);
                try
                {
                    res = Float.parseFloat(sub);
                    Log.d(UtilsDevice.class, "bogoMIPS: " + res);
                }
                catch (Exception e)
                {
                    res = -1;
                    Log.d(UtilsDevice.class, "can't get bogoMIPS");
                }
                return res;
            }
        }
        return -1;
    }
}
