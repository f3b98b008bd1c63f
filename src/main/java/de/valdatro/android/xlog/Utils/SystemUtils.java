/*
 * Reads device facts from Linux proc and sys files: installed RAM, processor count and BogoMIPS,
 * each stored once in a static field when the class loads. Every file read goes through TextUtils,
 * so a missing file throws a RuntimeException during class initialization.
 */
package de.valdatro.android.xlog.Utils;

import de.brilaro.core.log.Log;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Misc utility functions
 */
public class SystemUtils {

  public static final float BOGO_MIPS = getBogoMIPS();
  public static final int PROCESSORS = getProcessors();
  public static final long TOTAL_DEVICE_MEMORY = getTotalDeviceMemory();

  /**
   * @return the amount of RAM which is installed in the device in Byte
   */
  public static long getTotalDeviceMemory(){
    File f = new File("/proc/meminfo");
    // Only the first line of meminfo is used, split on single spaces; its last token is the unit.
    // For "MemTotal:  2048 kB", data[length-2] is "2048", giving 2048 * 1024 = 2097152 bytes.
    String[] data = TextUtils.loadTextLinesFromFile(f).get(0).split(Pattern.quote(" "));
    return Long.parseLong(data[data.length-2]) * 1024L;
  }

  private static int getProcessors(){
    int coreCount = Runtime.getRuntime().availableProcessors();
    // Probes cpu0 to cpu15 and stops at the first missing directory; an existing index above the
    // reported count raises it. With 4 reported and cpu0 to cpu5 present, i=5 gives 5.
    for(int i=0;i<16;i++){
      File file = new File("/sys/devices/system/cpu/cpu" + i);
      if(file.exists()==false){
        break;
      }else if(i>coreCount){
        Log.w(SystemUtils.class, "found even more cpus, now ", i);
        coreCount = i;
      }
    }
    return coreCount;
  }

  public static float getBogoMIPS(){
    File f = new File("/proc/cpuinfo");
    List<String> lines = TextUtils.loadTextLinesFromFile(f);
    for(String l : lines){
      if(l.startsWith("Bogo")==false){
        continue;
      }
      // skip the label in front of the value
      l = l.substring(10);
      try{
        float bogoMIPS = Float.parseFloat(l);
        Log.d(SystemUtils.class, "bogoMIPS: " + bogoMIPS);
        return bogoMIPS;
      } catch (Exception ex){
        Log.d(SystemUtils.class, "can't get bogoMIPS");
        return -1.0f;
      }
    }
    // -1 also signals that no line starts with "Bogo".
    return -1.0f;
  }

}
