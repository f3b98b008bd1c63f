/*
 * Collects CPU details from /proc/cpuinfo and the cpu0 cpufreq files in sysfs, keeping them both
 * as fields and as label/value rows. gatherInformation runs refresh, which asks getCpuState for
 * the model and current frequency and readFile for the frequency limits and governor. It then
 * waits four seconds before reporting done. toString renders the rows, and getSuccesValue compares
 * the model against an architecture prefix, so it needs a successful refresh first.
 */
package de.brilaro.android.core.info;

import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class InfoCPU extends Info {

    private static final String F_CPU_INFO="/proc/cpuinfo";
    /**
     * Label/value pairs in display order; each array is {label, value}, and refresh rebuilds the
     * list.
     */
    private ArrayList<String[]> mData=new ArrayList<String[]>();
    private int mCPUs;
    private float mBogoMIPS;
    private String mCurrentFrequency;
    private String mModel;
    private String mCPUMin;
    private String mCPUMax;
    private String mScaleMin;
    private String mScaleMax;
    private String mGovernor;
    private static final String F_SCALE_FREQ="/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";

    /**
     * Maps the three CPU items to the prefix the model must start with; any other item yields
     * "unknown".
     */
    public String getItemName(Info.Item item) {
        String s;
        switch (item) {
            case CPU_ARMv7:
                s="ARMv7";
                break;
            case CPU_ARMv6:
                s="ARMv6";
                break;
            case CPU_ARMv5:
                s="ARMv5";
                break;
            default:
                s="unknown";
        }
        return s;
    }

    @Override
    public Object getSuccesValue(Item key) {
        if(getModel()==null){
            // Thrown when no model has been read yet, or when neither cpuinfo path produced one.
            throw new RuntimeException("unknown cpu model");
        }
        // Case-insensitive prefix test that returns a Boolean. For example, the model "ARMv7
        // Processor rev 10 (v7l)" lowercases to "armv7 processor…", so it matches CPU_ARMv7 but
        // not CPU_ARMv6.
        return getModel().toLowerCase().startsWith(getItemName(key).toString().toLowerCase());
    }

    public InfoCPU() {
        super(3);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        refresh();
        try {
            // An interrupt is only printed, and the interrupt flag stays cleared; onDone still
            // runs.
            Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        listener.onDone();
    }

    public String toString() {
        String res="";
        int i=0;
        for(String[] d:mData) {
            // A newline goes only between rows, so the result has no trailing newline and is empty
            // when there are no rows.
            if(i++ > 0) 
                res += "\n";
            res+=d[0]+": "+d[1];
        }
        return res;
    }

    private void refresh() {
        String[] stat;
        String cpuMin;
        String cpuMax;
        String scaleMin;
        String scaleMax;
        String governor;
        
        // Clearing first keeps repeated refreshes from duplicating rows. The model and
        // current-frequency fields are only overwritten when getCpuState succeeds, so an earlier
        // value can survive a failed refresh.
        mData.clear();
        stat=getCpuState();
        // The model path returns {model, null}, so only the Model row is added; the Processor path
        // also supplies a frequency.
        if(stat!=null&&stat.length==2) {
            mData.add(new String[]{"Model",stat[0]});
            mModel=stat[0];
            if(stat[1]!=null) {
                mData.add(new String[]{"Current Frequency",stat[1]});
                mCurrentFrequency=stat[1];
            }
        }
        cpuMin=readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq",true);
        cpuMax=readFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq",true);
        scaleMin=readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",true);
        scaleMax=readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",true);
        governor=readFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",false);
        mCPUMin=cpuMin;
        mCPUMax=cpuMax;
        mScaleMin=scaleMin;
        mScaleMax=scaleMax;
        mGovernor=governor;

        // A range row is added only if both ends were read, while the fields above are set either
        // way, possibly to null.
        if(cpuMin!=null&&cpuMax!=null) {
            mData.add(new String[]{"CPU Frequency Range",cpuMin+" - "+cpuMax});
        }
        if(scaleMin!=null&&scaleMax!=null) {
            mData.add(new String[]{"Scaling Range",scaleMin+" - "+scaleMax});
        }
        if(governor!=null) {
            mData.add(new String[]{"Scaling Governor",governor});
        }
    }

    /**
     * Reads just the first line of a sysfs file. With freq set, the line is taken as kHz and
     * divided by 1000 with truncation: "1512000" gives "1512MHz" and "998400" gives "998MHz". A
     * non-numeric line throws NumberFormatException, which is logged and yields null. A missing,
     * non-file or unreadable path and an empty file also yield null.
     */
    private String readFile(String fileName,boolean freq) {
        File file=new File(fileName);
        if(!file.exists()||!file.isFile()||!file.canRead()) {
            Log.d(getClass(),"Cannot read file: "+fileName);
            return null;
        }
        BufferedReader reader=null;
        try {
            reader=new BufferedReader(new InputStreamReader(new FileInputStream(file)), 32);
            String line=reader.readLine();
            if(line==null)
                return null;

            if(freq)
                return String.valueOf(Long.parseLong(line.trim())/1000)+"MHz";
            return line.trim();
        }
        catch(Exception ex) {
            Log.e(getClass(),ex,ex.getLocalizedMessage());
        }
        finally {
            if(reader!=null) {
                try {
                    reader.close();
                }
                catch(IOException ie) {
                    Log.e(getClass(),ie,ie.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    /**
     * Returns {model, null}, {processor, frequency} or null. It first tries the current scaling
     * frequency, then scans /proc/cpuinfo for the first "Processor", "BogoMIPS" and "model name"
     * lines. The loop stops as soon as a model is seen, or once both a processor and a frequency
     * are known, so the result depends on the order of those lines.
     */
    private String[] getCpuState() {
        mCPUs= UtilsSystem.PROCESSORS;
        mBogoMIPS= UtilsSystem.BOGO_MIPS;
        String processor=null;

        BufferedReader reader=null;
        try {
            String mips=null;
            String model=null;

            // prefer the current scaling frequency over the BogoMIPS value
            File f=new File(F_SCALE_FREQ);
            if(f.exists()) {
                try {
                    reader=new BufferedReader(new InputStreamReader(new FileInputStream(f)), 32);
                    String line=reader.readLine();
                    if(line!=null) {
                        // Kept as whole MHz with no suffix, so "1190400" becomes "1190". Once this
                        // is set, BogoMIPS lines are ignored.
                        mips=String.valueOf(Long.parseLong(line.trim())/1000);
                    }
                }
                catch(Exception ex) {
                    Log.e(getClass(),ex,ex.getLocalizedMessage());
                }
                finally {
                    if(reader!=null) {
                        try {
                            reader.close();
                            // Nulling the closed reader stops the outer finally from closing it
                            // again if opening /proc/cpuinfo throws.
                            reader=null;
                        }
                        catch(IOException ie) {
                            Log.e(getClass(),ie,ie.getLocalizedMessage());
                        }
                    }
                }
            }
            else {
                Log.d(getClass(),"No scaling found, using BogoMips instead");
            }

            reader=new BufferedReader(new InputStreamReader(new FileInputStream(new File(F_CPU_INFO))), 1024);
            String line;
            do {
                line=reader.readLine();
                if(line==null)
                    break;
                // Prefix matches are case-sensitive, so a lowercase "processor" line never counts.
                if(processor==null&&line.startsWith("Processor")) {
                    processor=line;
                }
                else if(mips==null&&line.startsWith("BogoMIPS")) {
                    mips=line;
                }
                if(model==null&&line.startsWith("model name")) {
                    model=line;
                }
            } while(model==null&&(processor==null||mips==null));

            if(model!=null) {
                int idx=model.indexOf(':');
                if(idx!=-1) {
                    // A model line wins even when a processor and a frequency were also found.
                    return new String[]{model.substring(idx+1).trim(),null};
                }
                Log.e(getClass(),null,"Unexpected processor format: "+model);
            }
            else if(processor!=null&&mips!=null) {
                int idx=processor.indexOf(':');
                if(idx!=-1) {
                    processor=processor.substring(idx+1).trim();
                    idx=mips.indexOf(':');
                    if(idx!=-1) {
                        // A scaling value has no colon and is left as it is. A BogoMIPS line such
                        // as "BogoMIPS : 38.40" becomes "38.40", giving "38.40MHz".
                        mips=mips.substring(idx+1).trim();
                    }
                    return new String[]{processor,mips+"MHz"};
                }
                Log.e(getClass(),null,"Unexpected processor format: "+processor);
            }
            else {
                Log.e(getClass(),null,"Incompatible cpu format");
            }
        }
        catch(Exception ex) {
            Log.e(getClass(),ex,ex.getLocalizedMessage());
        }
        finally {
            if(reader!=null) {
                try {
                    reader.close();
                }
                catch(IOException ie) {
                    Log.e(getClass(),ie,ie.getLocalizedMessage());
                }
            }
        }
        return null;
    }

    public int getCPUs() {
        return mCPUs;
    }

    public float getBogoMIPS() {
        return mBogoMIPS;
    }

    public String getCurrentFrequency() {
        return mCurrentFrequency;
    }

    public String getModel() {
        return mModel;
    }

    public String getCPUMin() {
        return mCPUMin;
    }

    public String getCPUMax() {
        return mCPUMax;
    }

    public String getScaleMin() {
        return mScaleMin;
    }

    public String getScaleMax() {
        return mScaleMax;
    }

    public String getGovernor() {
        return mGovernor;
    }
}
