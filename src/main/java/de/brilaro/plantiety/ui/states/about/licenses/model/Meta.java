/*
 * Holds the descriptive and build information of a bundle as thirteen InnerElementString fields,
 * each marked @Element, under the root element name "meta". It has no logic of its own. Every
 * setter stores the given reference and every getter hands back that same reference, so a field
 * that was never set stays null, and a caller that changes a returned object changes this Meta
 * too.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "meta")
public class Meta implements Serializable {
    @Element
    private InnerElementString name;
    @Element
    private InnerElementString symbolicName;
    @Element
    private InnerElementString manifestVersion;
    @Element
    private InnerElementString description;
    /**
     * Here version is an InnerElementString, whereas Entry keeps its version as a String, so code
     * that compares the two must handle the different types.
     */
    @Element
    private InnerElementString version;
    @Element
    private InnerElementString activator;
    /**
     * The git fields and the compile fields are grouped by name only; nothing here checks or
     * relates their values.
     */
    @Element
    private InnerElementString gitCommit;
    @Element
    private InnerElementString gitBranch;
    @Element
    private InnerElementString gitConsistent;
    @Element
    private InnerElementString gitRemoteTrackingBranch;
    @Element
    private InnerElementString gitRemoteOrigin;
    @Element
    private InnerElementString compileUser;
    @Element
    private InnerElementString compileDate;

    /**
     * The getters and setters below work in pairs over the same field, with no validation; passing
     * null to a setter is accepted.
     */
    public InnerElementString getName() {
        return name;
    }

    public void setName(InnerElementString name) {
        this.name = name;
    }

    public InnerElementString getSymbolicName() {
        return symbolicName;
    }

    public void setSymbolicName(InnerElementString symbolicName) {
        this.symbolicName = symbolicName;
    }

    public InnerElementString getManifestVersion() {
        return manifestVersion;
    }

    public void setManifestVersion(InnerElementString manifestVersion) {
        this.manifestVersion = manifestVersion;
    }

    public InnerElementString getDescription() {
        return description;
    }

    public void setDescription(InnerElementString description) {
        this.description = description;
    }

    public InnerElementString getVersion() {
        return version;
    }

    public void setVersion(InnerElementString version) {
        this.version = version;
    }

    public InnerElementString getActivator() {
        return activator;
    }

    public void setActivator(InnerElementString activator) {
        this.activator = activator;
    }

    public InnerElementString getGitCommit() {
        return gitCommit;
    }

    public void setGitCommit(InnerElementString gitCommit) {
        this.gitCommit = gitCommit;
    }

    public InnerElementString getGitBranch() {
        return gitBranch;
    }

    public void setGitBranch(InnerElementString gitBranch) {
        this.gitBranch = gitBranch;
    }

    public InnerElementString getGitConsistent() {
        return gitConsistent;
    }

    public void setGitConsistent(InnerElementString gitConsistent) {
        this.gitConsistent = gitConsistent;
    }

    public InnerElementString getGitRemoteTrackingBranch() {
        return gitRemoteTrackingBranch;
    }

    public void setGitRemoteTrackingBranch(InnerElementString gitRemoteTrackingBranch) {
        this.gitRemoteTrackingBranch = gitRemoteTrackingBranch;
    }

    public InnerElementString getGitRemoteOrigin() {
        return gitRemoteOrigin;
    }

    public void setGitRemoteOrigin(InnerElementString gitRemoteOrigin) {
        this.gitRemoteOrigin = gitRemoteOrigin;
    }

    public InnerElementString getCompileUser() {
        return compileUser;
    }

    public void setCompileUser(InnerElementString compileUser) {
        this.compileUser = compileUser;
    }

    public InnerElementString getCompileDate() {
        return compileDate;
    }

    public void setCompileDate(InnerElementString compileDate) {
        this.compileDate = compileDate;
    }

}
