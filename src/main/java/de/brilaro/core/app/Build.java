/*
 * Holds descriptive metadata about a build and exposes it as a string map for debug output. An
 * instance can be built from explicit values, from a formatted time string, or from JSON; the
 * string and JSON paths parse the time with BUILD_DATE_FORMAT. pullDebugInformation writes the
 * same key names and time and target formats that the JSON constructor reads, with
 * installPackageHashMD5 left out and buildTimeFormat added. BuildBean extends it with setters.
 */
package de.brilaro.core.app;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.IDebugInformationProvider;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Build implements IDebugInformationProvider, Serializable {

    public enum Target {
        IDE, DEBUG, TEST, PREVIEW, RELEASE;

        /**
         * Input is lowercased first, so "Target.RELEASE" becomes "target.release" and maps to
         * RELEASE. A bare "release" is rejected, and a null argument throws a
         * NullPointerException.
         */
        public static Target fromString(String s) {

            s = s.toLowerCase();
            if (s.equals("target.ide")) {
                return IDE;
            } else if (s.equals("target.debug")) {
                return DEBUG;
            } else if (s.equals("target.preview")) {
                return PREVIEW;
            } else if (s.equals("target.release")) {
                return RELEASE;
            } else if (s.equals("target.test")) {
                return TEST;
            } else {
                throw new RuntimeException("cannot parse " + s);
            }

        }
    }

    /**
     * Date, a literal T, hours and minutes, then a numeric zone offset such as +0100. There is no
     * seconds field, and input that does not parse is rejected.
     */
    protected static final String BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mmZ";

    protected String applicationId;
    protected String buildNumber;
    protected String buildHost;
    protected Date buildTime;
    protected String buildRepoId;
    protected String buildRepoBranch;
    protected String buildRepoCommit;
    protected Target target;
    protected String versionName;
    protected String description;
    protected String installPackageHashMD5;

    /**
     * The time string is parsed, and a ParseException is rethrown unchecked. description starts
     * empty and installPackageHashMD5 starts null.
     */
    public Build(String applicationId,
                 String buildNumber,
                 String buildHost,
                 String buildTime,
                 String buildRepoId,
                 String buildRepoBranch,
                 String buildRepoCommit,
                 Target target,
                 String versionName) {
        this.applicationId = applicationId;
        this.buildNumber = buildNumber;
        this.buildHost = buildHost;
        // A new SimpleDateFormat is built per call, since that class keeps parse state and is not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(BUILD_DATE_FORMAT);
        try {
            this.buildTime = sdf.parse(buildTime);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        this.buildRepoId = buildRepoId;
        this.buildRepoBranch = buildRepoBranch;
        this.buildRepoCommit = buildRepoCommit;
        this.target = target;
        this.versionName = versionName;
        this.description = "";
        this.installPackageHashMD5 = null;
    }

    public Build(String applicationId,
                 String buildNumber,
                 String buildHost,
                 Date buildTime,
                 String buildRepoId,
                 String buildRepoBranch,
                 String buildRepoCommit,
                 Target target,
                 String versionName) {
        this.applicationId = applicationId;
        this.buildNumber = buildNumber;
        this.buildHost = buildHost;
        // The caller's Date reference is stored as is, so later changes to that Date show through
        // getBuildTime.
        this.buildTime = buildTime;
        this.buildRepoId = buildRepoId;
        this.buildRepoBranch = buildRepoBranch;
        this.buildRepoCommit = buildRepoCommit;
        this.target = target;
        this.versionName = versionName;
        this.description = "";
        this.installPackageHashMD5 = null;
    }

    public Build(String json) throws ParseException, JSONException {
        this(new JSONObject(json));
    }

    /**
     * Reads the same key names that pullDebugInformation writes, including "buildTarget" for the
     * target. Time parse failures propagate as a checked ParseException.
     */
    public Build(JSONObject obj) throws ParseException, JSONException {
        this.applicationId = obj.optString("applicationId");
        this.buildNumber = obj.optString("buildNumber");
        this.buildHost = obj.optString("buildHost");
        SimpleDateFormat sdf = new SimpleDateFormat(BUILD_DATE_FORMAT);
        this.buildTime = sdf.parse(obj.optString("buildTime"));
        this.buildRepoId = obj.optString("buildRepoId");
        this.buildRepoBranch = obj.optString("buildRepoBranch");
        this.buildRepoCommit = obj.optString("buildRepoCommit");
        this.target = Target.fromString(obj.optString("buildTarget"));
        this.versionName = obj.optString("versionName");
        this.description = obj.optString("description");
        this.installPackageHashMD5 = obj.optString("installPackageHashMD5");
    }

    /**
     * Default constructor for JavaBean
     */
    protected Build() {

    }

    public String getBuildTimeFormat() {
        return BUILD_DATE_FORMAT;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getBuildHost() {
        return buildHost;
    }

    public Date getBuildTime() {
        return buildTime;
    }

    public String getBuildRepoId() {
        return buildRepoId;
    }

    public String getBuildRepoBranch() {
        return buildRepoBranch;
    }

    public String getBuildRepoCommit() {
        return buildRepoCommit;
    }

    public Target getTarget() {
        return target;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDescription() {
        return description;
    }

    public String getInstallPackageHashMD5() {
        return installPackageHashMD5;
    }

    /**
     * buildTime and target must be non-null, since they are formatted and dereferenced.
     * installPackageHashMD5 is not written.
     */
    @Override
    public void pullDebugInformation(Map<String, String> map) {
        {
            map.put("applicationId", applicationId);
        }
        {
            map.put("buildHost", buildHost);
        }
        {
            map.put("buildNumber", buildNumber);
        }
        {
            map.put("buildRepoBranch", buildRepoBranch);
        }
        {
            map.put("buildRepoCommit", buildRepoCommit);
        }
        {
            map.put("buildRepoId", buildRepoId);
        }
        {
            map.put("buildTimeFormat", getBuildTimeFormat());
        }
        {
            SimpleDateFormat sdf = new SimpleDateFormat(getBuildTimeFormat());
            map.put("buildTime", sdf.format(buildTime));
        }
        {
            // The "Target." prefix produces a value that Target.fromString accepts back.
            map.put("buildTarget", "Target." + target.name());
        }
        {
            map.put("versionName", versionName);
        }
        {
            map.put("description", description);
        }
    }

    /**
     * Returns a new map on each call, so callers can change it freely.
     */
    public Map<String, String> getDebugInformation() {
        HashMap<String, String> map = new HashMap<String, String>();
        pullDebugInformation(map);
        return map;
    }
}
