/*
 * Holds the metadata of one package version along with the repositories that contain it, and
 * notifies PropertyChangeListeners whenever a field or collection is changed through its methods.
 * Repository objects and their names are kept in two parallel lists by addRepo and removeRepo,
 * which also clear the matching name from pendingAdds or pendingRemoves. Identity rests only on
 * shortname and version. Zero-padded helper strings let versions and age indexes sort correctly as
 * plain text.
 */
package com.belnenia.dirxml.repomanager.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/*
 * IDMPackageVersion holds all metadata and business logic of a specific version of an IDM Package in one or more repositories.
 */

public class IDMPackageVersion {
    private String id;
    private String fullname;
    private String shortname;
    private String version;
    private String minIDMVersion;
    private String maxIDMVersion;
    /**
     * The value stays null until setAgeIndex is called.
     */
    private Integer ageindex; // sort position
    private String releaseDate;
    private String featureUrl; // url to feature
    private String pluginUrl; // url to main plugin

    /**
     * The repos list and the repolist of names are updated together, so for repos added through
     * addRepo the two lists hold matching entries in the same order.
     */
    private ArrayList<IDMPackageRepo> repos;
    private ArrayList<String> repolist;
    /**
     * These sets hold repository names; addRepo removes a name from pendingAdds and removeRepo
     * removes it from pendingRemoves.
     */
    private Set<String> pendingAdds;
    private Set<String> pendingRemoves;

    private ArrayList<String> mandatoryFeatures;
    private ArrayList<String> optionalFeatures;
    private ArrayList<String> dependencies;

    private String vendorname;
    private String vendoraddress;
    private String vendorurl;
    private String vendoremail;

    private String description;
    private String category;
    private Integer type;
    private Boolean base;

    /**
     * Listeners are registered per property name; the event names match the field names used by
     * the setters below.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

    /**
     * This constructor leaves every field null, including the lists and sets, so the add, remove
     * and append methods and toString need those fields set by the two-argument constructor.
     */
    public IDMPackageVersion() {
    }

    /**
     * The strings start empty and the collections start empty, but vendorurl and vendoremail stay
     * null and ageindex, type and base are null until they are set.
     */
    public IDMPackageVersion(String shortname, String version) {
        this.id = "";
        this.fullname = "";
        this.shortname = shortname;
        this.version = version;
        this.minIDMVersion = "";
        this.maxIDMVersion = "";
        this.ageindex = null;
        this.releaseDate = "";
        this.repos = new ArrayList<IDMPackageRepo>();
        this.repolist = new ArrayList<String>();
        this.pendingAdds = new HashSet<String>();
        this.pendingRemoves = new HashSet<String>();
        this.mandatoryFeatures = new ArrayList<String>();
        this.optionalFeatures = new ArrayList<String>();
        this.dependencies = new ArrayList<String>();
        this.featureUrl = "";
        this.pluginUrl = "";
        this.vendorname = "";
        this.vendoraddress = "";
        this.description = "";
        this.category = "";
        this.type = null;
        this.base = null;
    }

    /**
     * The listener is called only for events whose property name equals the given name.
     */
    public void addPropertyChangeListener(String event, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(event, listener);
    }

    /**
     * Removes the listener from every property it was added for.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // Named registrations are stored wrapped in PropertyChangeListenerProxy, so the match is
        // made on the wrapped listener. Each proxy is removed from its own property. Iterating the
        // returned array lets the removal happen while looping.
        for (PropertyChangeListener named: propertyChangeSupport.getPropertyChangeListeners())
            if (named instanceof PropertyChangeListenerProxy && ((PropertyChangeListenerProxy) named).getListener() == listener)
                propertyChangeSupport.removePropertyChangeListener(named);
    }

    /**
     * The getters return the live collections, so changes made through them fire no events.
     */
    public ArrayList<IDMPackageRepo> getRepos() {
        return repos;
    }

    public ArrayList<String> getRepolist() {
        return repolist;
    }

    public Set<String> getPendingAdds() {
        return pendingAdds;
    }

    public Set<String> getPendingRemoves() {
        return pendingRemoves;
    }

    public ArrayList<String> getMandatoryFeatures() {
        return mandatoryFeatures;
    }

    public ArrayList<String> getOptionalFeatures() {
        return optionalFeatures;
    }

    public ArrayList<String> getDependencies() {
        return dependencies;
    }

    public String getId() {
        return id;
    }

    public String getFullname() {
        return fullname;
    }

    public String getShortname() {
        return shortname;
    }

    public String getVersion() {
        return version;
    }

    public String getMinIDMVersion() {
        return minIDMVersion;
    }

    public String getMaxIDMVersion() {
        return maxIDMVersion;
    }

    public String getCompatibleIDMVersions() {
        // Each pattern is applied to the result of the one before it. With min "" and max "4.8",
        // "-4.8" becomes "Up to IDM 4.8". With "4.7" and "", "4.7-" becomes "IDM 4.7 and higher".
        // With both set, "4.7-4.8" becomes "IDM 4.7 to 4.8". With both empty, "-" becomes "All IDM
        // versions".
        String versions = minIDMVersion + "-" + maxIDMVersion;
        versions = versions.replaceFirst("^-$", "All IDM versions");
        versions = versions.replaceFirst("^-(.+)", "Up to IDM $1");
        versions = versions.replaceFirst("(.+)-$", "IDM $1 and higher");
        versions = versions.replaceFirst("^(.+)-(.+)$", "IDM $1 to $2");
        return versions;
    }

    public Integer getAgeIndex() {
        return ageindex;
    }

    public String getAgeIndexSortable() {
        // The value is left-padded to 14 characters so that text order matches numeric order; for
        // example, 42 becomes "00000000000042".
        String v = "00000000000000" + ageindex;
        return v.substring(v.length() - 14);
    }

    public String getVersionSortable() {
        String versionSortable = "";
        // Each dot-separated part is padded to 14 characters and the parts are joined, so "1.10"
        // gives "00000000000001" plus "00000000000010". That sorts after "1.9", whose second part
        // is "00000000000009". A part longer than 14 characters keeps only its last 14.
        for(String v : version.split("\\.")) {
            v = "00000000000000" + v;
            v = v.substring(v.length() - 14);
            versionSortable += v;
        }
        return versionSortable;
    }

    public String getFeatureUrl() {
        return featureUrl;
    }

    public String getPluginUrl() {
        return pluginUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Integer getType() {
        return type;
    }

    public Boolean getBase() {
        return base;
    }

    public String getTypeLabel() {
        // The Integer is unboxed, so type must be set before this is called, and base must also be
        // set when type is 2.
        switch(type) {
        case 2:
            if(base) {
                return "Driver (Base)";
            } else {
                return "Driver (Add-On)";
            }
        case 3:
            return "Driverset";
        case 4:
            return "Identity Vault";
        default:
            return "";
        }
    }

    public String getVendorName() {
        return vendorname;
    }

    public String getVendorAddress() {
        return vendoraddress;
    }

    public String getVendorUrl() {
        return vendorurl;
    }

    public String getVendorEmail() {
        return vendoremail;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * The new value passed to each event is the Boolean result of add or remove, while the old
     * value is the collection itself. Since a list never equals a Boolean, every call fires all
     * three events in this order. ArrayList.add accepts duplicates, so adding a repo twice lists
     * it twice.
     */
    public void addRepo(IDMPackageRepo repo) {
        propertyChangeSupport.firePropertyChange("repos", this.repos, repos.add(repo));
        propertyChangeSupport.firePropertyChange("repolist", this.repolist, repolist.add(repo.getName()));
        propertyChangeSupport.firePropertyChange("pendingAdds", this.pendingAdds, pendingAdds.remove(repo.getName()));
    }

    public void addPendingAdd(String reponame) {
        // A HashSet ignores a duplicate name, and the event still fires with false as its new
        // value.
        propertyChangeSupport.firePropertyChange("pendingAdds", this.pendingAdds, pendingAdds.add(reponame));
    }

    public void removePendingAdd(String reponame) {
        propertyChangeSupport.firePropertyChange("pendingAdds", this.pendingAdds, pendingAdds.remove(reponame));
    }

    public void removeRepo(IDMPackageRepo repo) {
        // Only the first matching entry is removed from each list, and the events fire whether or
        // not anything was found.
        propertyChangeSupport.firePropertyChange("repos", this.repos, repos.remove(repo));
        propertyChangeSupport.firePropertyChange("repolist", this.repolist, repolist.remove(repo.getName()));
        propertyChangeSupport.firePropertyChange("pendingRemoves", this.pendingRemoves, pendingRemoves.remove(repo.getName()));
    }

    public void addPendingRemove(String reponame) {
        propertyChangeSupport.firePropertyChange("pendingRemoves", this.pendingRemoves, pendingRemoves.add(reponame));
    }

    public void removePendingRemove(String reponame) {
        propertyChangeSupport.firePropertyChange("pendingRemoves", this.pendingRemoves, pendingRemoves.remove(reponame));
    }

    /**
     * The append methods accept duplicates and keep the order of insertion.
     */
    public void appendDependency(String dependency) {
        propertyChangeSupport.firePropertyChange("dependencies", this.dependencies, dependencies.add(dependency));
    }

    public void appendMandatoryFeature(String mandatoryFeature) {
        propertyChangeSupport.firePropertyChange("mandatoryFeatures", this.mandatoryFeatures, mandatoryFeatures.add(mandatoryFeature));
    }

    public void appendOptionalFeature(String optionalFeature) {
        propertyChangeSupport.firePropertyChange("optionalFeatures", this.optionalFeatures, optionalFeatures.add(optionalFeature));
    }

    public void setId(String id) {
        // Java evaluates arguments from left to right, so the old value is read before the
        // assignment. PropertyChangeSupport skips the event when the old and new values are both
        // non-null and equal.
        propertyChangeSupport.firePropertyChange("id", this.id, this.id = id);
    }

    public void setFullname(String fullname) {
        propertyChangeSupport.firePropertyChange("fullname", this.fullname, this.fullname = fullname);
    }

    public void setShortname(String shortname) {
        propertyChangeSupport.firePropertyChange("shortname", this.shortname, this.shortname = shortname);
    }

    public void setVersion(String version) {
        propertyChangeSupport.firePropertyChange("version", this.version, this.version = version);
    }

    public void setMinIDMVersion(String minIDMVersion) {
        propertyChangeSupport.firePropertyChange("minIDMVersion", this.minIDMVersion, this.minIDMVersion = minIDMVersion);
    }

    public void setMaxIDMVersion(String maxIDMVersion) {
        propertyChangeSupport.firePropertyChange("maxIDMVersion", this.maxIDMVersion, this.maxIDMVersion = maxIDMVersion);
    }

    public void setAgeIndex(Integer ageindex) {
        propertyChangeSupport.firePropertyChange("ageindex", this.ageindex, this.ageindex = ageindex);
    }

    public void setReleaseDate(String releaseDate) {
        propertyChangeSupport.firePropertyChange("releaseDate", this.releaseDate, this.releaseDate = releaseDate);
    }

    public void setCategory(String category) {
        propertyChangeSupport.firePropertyChange("category", this.category, this.category = category);
    }

    public void setType(Integer type) {
        propertyChangeSupport.firePropertyChange("type", this.type, this.type = type);
    }

    public void setBase(Boolean base) {
        propertyChangeSupport.firePropertyChange("base", this.base, this.base = base);
    }

    public void setDescription(String description) {
        propertyChangeSupport.firePropertyChange("description", this.description, this.description = description);
    }

    public void setVendorName(String vendorname) {
        propertyChangeSupport.firePropertyChange("vendorname", this.vendorname, this.vendorname = vendorname);
    }

    public void setVendorAddress(String vendoraddress) {
        propertyChangeSupport.firePropertyChange("vendoraddress", this.vendoraddress, this.vendoraddress = vendoraddress);
    }

    public void setVendorUrl(String vendorurl) {
        propertyChangeSupport.firePropertyChange("vendorurl", this.vendorurl, this.vendorurl = vendorurl);
    }

    public void setVendorEmail(String vendoremail) {
        propertyChangeSupport.firePropertyChange("vendoremail", this.vendoremail, this.vendoremail = vendoremail);
    }

    public void setFeatureUrl(String featureUrl) {
        propertyChangeSupport.firePropertyChange("featureUrl", this.featureUrl, this.featureUrl = featureUrl);
    }

    public void setPluginUrl(String pluginUrl) {
        propertyChangeSupport.firePropertyChange("pluginUrl", this.pluginUrl, this.pluginUrl = pluginUrl);
    }

    @Override
    public String toString() {
        // fullname must be non-null, and an empty one is left out; for example, shortname "pkg"
        // with version "1.0" gives "pkg, v1.0".
        return shortname + ", v" + version + (fullname.equals("") ? "" : ", " + fullname);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so equal objects hash alike. Changing
        // shortname or version after the object is stored in a hash-based collection leaves it
        // filed under its old hash.
        return Objects.hash(shortname, version);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means an instance of a subclass never equals an instance of this
        // class.
        if (getClass() != obj.getClass()) return false;
        IDMPackageVersion other = (IDMPackageVersion) obj;

        // two IDMPackageVersions are equal if shortname AND version are equal
        if( Objects.equals(shortname, other.shortname) && Objects.equals(version, other.version) ) return true;

        return false;
    }
}
