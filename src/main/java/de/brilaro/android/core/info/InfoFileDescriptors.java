/*
 * Lists the targets of this process's open file descriptors by running ls -l on /proc/<pid>/fd and
 * keeping the last word of each output line. getOpenFiles returns that list, which is null until a
 * run succeeds.
 */
package de.brilaro.android.core.info;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InfoFileDescriptors extends Info {
    Runtime run;

    private List<String> mData;

    public InfoFileDescriptors() {
        super(15);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        run = Runtime.getRuntime();
        int pid = android.os.Process.myPid();
        Process pr = null;

        Runtime run = Runtime.getRuntime();
        try {
            // If exec fails, the trace is printed and mData keeps whatever an earlier run left.
            pr = run.exec("ls -l /proc/" + pid + "/fd");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (pr != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    pr.getInputStream()));

            List<String> lsResults = new ArrayList<>();
            String cmdreturn;
            try {
                while ((cmdreturn = br.readLine()) != null) {
                    lsResults.add(cmdreturn);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mData=new ArrayList<>();
            for (String s:lsResults) {
                // Splitting on single spaces keeps only the text after the last space, such as the
                // target path of a "3 -> /dev/null" link line. A path that contains spaces is cut
                // to its last part.
                String[] parts=s.split(" ");
                mData.add(parts[parts.length-1]);
            }
        }
        listener.onDone();
    }

    public List<String> getOpenFiles() {
        return mData;
    }

    @Override
    public Object getSuccesValue(Item key) {
        return false;
    }
}
