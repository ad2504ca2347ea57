package com.belnenia.dirxml.repomanager.model;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/*
 * IDMPackageRepo is a package repository: a name and the URL of its folder (site.xml, features/, plugins/).
 */

public class IDMPackageRepo {
    /**
     * The name of the repository that is the Designer install itself: features/ holds unpacked
     * feature folders, plugins/ the plugin JARs.
     */
    public static final String INSTALLED = "Installed";

    private String name;
    private String url;

    public IDMPackageRepo(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The folder of a file:// URL, read as RepoTools.getFileFromRepo reads it; null for other URLs.
     * For the installed repo it is the folder of its installed features, which the view's watcher
     * registers as it is.
     */
    public Path getPath() {
        if (url.startsWith("file://")) {
            Path path = Paths.get(url.replaceAll("(?i)^file://", ""));
            return name.equals(INSTALLED) ? path.resolve("features") : path;
        }
        return null;
    }

    @Override
    public String toString() {
        return name + " (" + url + ")";
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        IDMPackageRepo other = (IDMPackageRepo) obj;

        // two repos are equal if name AND url are equal
        return Objects.equals(name, other.name) && Objects.equals(url, other.url);
    }
}
