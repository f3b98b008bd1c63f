/*
 * Holds one entry of the license listing as a plain serializable bean. The class is tagged as root
 * element "entry", and each of its six fields carries the serializer's @Attribute marker, so an
 * unmarshaller can fill them. Callers read and write the fields through plain getters and setters
 * with no checks or conversion.
 */
package de.brilaro.plantiety.ui.states.about.licenses.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

@Root(name = "entry")
public class Entry implements Serializable {
    /**
     * Every field starts null and stays null unless it is set, so each getter may return null.
     */
    @Attribute
    private String projectName;
    @Attribute
    private String projectLink;
    @Attribute
    private String licenseLink;
    /**
     * customLicense is the only field that is not a String; it is typed InnerElementString while
     * still marked as an attribute.
     */
    @Attribute
    private InnerElementString customLicense;
    @Attribute
    private String version;
    @Attribute
    private String externalPackage;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectLink() {
        return projectLink;
    }

    public void setProjectLink(String projectLink) {
        this.projectLink = projectLink;
    }

    public String getLicenseLink() {
        return licenseLink;
    }

    public void setLicenseLink(String licenseLink) {
        this.licenseLink = licenseLink;
    }

    public InnerElementString getCustomLicense() {
        return customLicense;
    }

    public void setCustomLicense(InnerElementString customLicense) {
        this.customLicense = customLicense;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getExternalPackage() {
        return externalPackage;
    }

    public void setExternalPackage(String externalPackage) {
        this.externalPackage = externalPackage;
    }
}
