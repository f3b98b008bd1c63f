/*
 * Adds setters to Build so every field can be assigned after construction. The constructors pass
 * their arguments to Build unchanged. The setters assign fields directly, with no parsing or
 * validation.
 */
package de.brilaro.core.app;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * Mutable variant of {@link Build} with setters for all fields.
 */
public class BuildBean extends Build {


    /**
     * Leaves every field null, including description, which the other constructors set to an empty
     * string. Set buildTime and target before calling pullDebugInformation.
     */
    public BuildBean() {
        super();
    }

    public BuildBean(JSONObject obj) throws ParseException, JSONException {
        super(obj);
    }

    public BuildBean(String applicationId, String buildNumber, String buildHost, Date buildTime, String buildRepoId, String buildRepoBranch, String buildRepoCommit, Target target, String versionName) {
        super(applicationId, buildNumber, buildHost, buildTime, buildRepoId, buildRepoBranch, buildRepoCommit, target, versionName);
    }

    public BuildBean(String applicationId, String buildNumber, String buildHost, String buildTime, String buildRepoId, String buildRepoBranch, String buildRepoCommit, Target target, String versionName) {
        super(applicationId, buildNumber, buildHost, buildTime, buildRepoId, buildRepoBranch, buildRepoCommit, target, versionName);
    }

    public BuildBean(String json) throws ParseException, JSONException {
        super(json);
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setBuildHost(String buildHost) {
        this.buildHost = buildHost;
    }

    /**
     * Accepts only a Date. To use a formatted string, parse it with the pattern from
     * getBuildTimeFormat first.
     */
    public void setBuildTime(Date buildTime) {
        this.buildTime = buildTime;
    }

    public void setBuildRepoId(String buildRepoId) {
        this.buildRepoId = buildRepoId;
    }

    public void setBuildRepoBranch(String buildRepoBranch) {
        this.buildRepoBranch = buildRepoBranch;
    }

    public void setBuildRepoCommit(String buildRepoCommit) {
        this.buildRepoCommit = buildRepoCommit;
    }


    /**
     * A null target is accepted here, but pullDebugInformation then fails when it reads the target
     * name.
     */
    public void setTarget(Build.Target target) {
        this.target = target;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stored as given; pullDebugInformation never outputs this value.
     */
    public void setInstallPackageHashMD5(String md5) {
        this.installPackageHashMD5 = md5;
    }
}
