package com.belnenia.dirxml.repomanager.model;

import com.belnenia.dirxml.repomanager.views.RepoTools;
import com.belnenia.dirxml.repomanager.views.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * IDMPkgVersionDataProvider reads the package versions of repositories into one list.
 *
 * A package version is a feature, features/<shortname>.feature_<version>.jar (an unpacked folder of that name in the
 * installed repo), with its plugin plugins/<shortname>_<version>.jar. Its feature.xml gives the short name (the feature
 * id less ".feature"), version, label (full name), provider-name (vendor name) and description; the plain file
 * package.properties in the plugin JAR gives the rest (see README).
 */

public class IDMPkgVersionDataProvider {
    private final List<IDMPackageVersion> packages = Collections.synchronizedList(new ArrayList<IDMPackageVersion>());

    public List<IDMPackageVersion> getPackages() {
        return packages;
    }

    /**
     * Rebuilds the list from these repos.
     */
    public List<IDMPackageVersion> setAllPkgVersionsOfRepos(List<IDMPackageRepo> repos, IProgressMonitor monitor, Label label) {
        packages.clear();
        return addAllPkgVersionsOfRepos(repos, monitor, label);
    }

    /**
     * Adds the versions of these repos to the list.
     */
    public List<IDMPackageVersion> addAllPkgVersionsOfRepos(List<IDMPackageRepo> repos, IProgressMonitor monitor, Label label) {
        monitor.beginTask("Loading Package Repositories...", repos.size());
        for (IDMPackageRepo repo: new ArrayList<IDMPackageRepo>(repos)) {
            if (monitor.isCanceled())
                break;
            monitor.subTask(repo.getName());
            showProgress(label, " Loading " + repo.getName() + "... ");
            for (File feature: getFeatures(repo))
                addPkgVersion(feature, repo);
            monitor.worked(1);
        }
        setAgeIndexes();
        monitor.done();
        return packages;
    }

    /**
     * Adds the version of one feature JAR (or unpacked feature folder) in a repo, as the watcher
     * sees it appear.
     */
    public void addPkgVersionFromJar(File feature, IDMPackageRepo repo) {
        Tracer.trace(2, "Calling IDMPkgVersionDataProvider.addPkgVersionFromJar(" + feature + "," + repo + ")");
        // a JAR that is still being copied can't be read yet
        for (int attempt = 0; attempt < 10 && !addPkgVersion(feature, repo); attempt++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        setAgeIndexes();
    }

    /**
     * Takes the repo from a version, and the version from the list once no repo holds it.
     */
    public void removePkgVersion(String shortname, String version, IDMPackageRepo repo) {
        Tracer.trace(2, "Calling IDMPkgVersionDataProvider.removePkgVersion(" + shortname + "," + version + "," + repo + ")");
        IDMPackageVersion pkg = findPkgVersion(shortname, version);
        if (pkg != null) {
            pkg.removeRepo(repo);
            if (pkg.getRepos().size() == 0)
                packages.remove(pkg);
            setAgeIndexes();
        }
    }

    /**
     * The feature JARs that a repo's site.xml lists; the feature folders in the installed repo's
     * features/. None for a repo that is no local folder.
     */
    private List<File> getFeatures(IDMPackageRepo repo) {
        List<File> features = new ArrayList<File>();
        if (repo.getPath() == null)
            return features;
        if (repo.getName().equals(IDMPackageRepo.INSTALLED)) {
            File[] files = repo.getPath().toFile().listFiles();
            if (files != null)
                for (File file: files)
                    if (file.getName().contains(".feature_"))
                        features.add(file);
        }
        else {
            Document siteXML = RepoTools.readSiteXmlFromRepo(repo);
            if (siteXML != null) {
                NodeList featureNodes = siteXML.getElementsByTagName("feature");
                for (int i = 0; i < featureNodes.getLength(); i++)
                    features.add(new File(getFolder(repo), ((Element) featureNodes.item(i)).getAttribute("url")));
            }
        }
        return features;
    }

    /**
     * The folder of a local repo (getPath is the features folder of the installed one).
     */
    private File getFolder(IDMPackageRepo repo) {
        return new File(repo.getUrl().replaceAll("(?i)^file://", ""));
    }

    /**
     * Returns false when the feature can't be read.
     */
    private boolean addPkgVersion(File feature, IDMPackageRepo repo) {
        try {
            Element featureXml = readFeatureXml(feature);
            String shortname = featureXml.getAttribute("id").replaceFirst("\\.feature$", "");
            String version = featureXml.getAttribute("version");
            IDMPackageVersion pkg = findPkgVersion(shortname, version);
            if (pkg == null) {
                pkg = new IDMPackageVersion(shortname, version);
                pkg.setFeatureUrl("features/" + feature.getName().replaceFirst("\\.jar$", "") + ".jar");
                pkg.setPluginUrl("plugins/" + shortname + "_" + version + ".jar");
                pkg.setFullname(featureXml.getAttribute("label"));
                pkg.setVendorName(featureXml.getAttribute("provider-name"));
                NodeList description = featureXml.getElementsByTagName("description");
                if (description.getLength() > 0)
                    pkg.setDescription(description.item(0).getTextContent().trim().replaceAll("\\s*\n\\s*", "\n"));
                readPackageProperties(pkg, new File(getFolder(repo), pkg.getPluginUrl()));
                packages.add(pkg);
            }
            if (!pkg.getRepos().contains(repo))
                pkg.addRepo(repo);
            return true;
        } catch (Exception e) {
            Tracer.trace(2, "Cannot read package version " + feature + ": " + e);
            return false;
        }
    }

    private Element readFeatureXml(File feature) throws Exception {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        if (feature.isDirectory()) {
            try (InputStream in = new FileInputStream(new File(feature, "feature.xml"))) {
                return builderFactory.newDocumentBuilder().parse(in).getDocumentElement();
            }
        }
        try (ZipFile jar = new ZipFile(feature)) {
            ZipEntry entry = jar.getEntry("feature.xml");
            if (entry == null)
                throw new IOException("no feature.xml");
            try (InputStream in = jar.getInputStream(entry)) {
                return builderFactory.newDocumentBuilder().parse(in).getDocumentElement();
            }
        }
    }

    /**
     * package.properties of the plugin JAR: id, minIDMVersion, maxIDMVersion, releaseDate,
     * vendorAddress, vendorUrl, vendorEmail, category, type, base, and the comma separated package
     * IDs of dependencies, mandatoryFeatures and optionalFeatures.
     */
    private void readPackageProperties(IDMPackageVersion pkg, File pluginJar) {
        Properties props = new Properties();
        if (pluginJar.isFile()) {
            try (ZipFile jar = new ZipFile(pluginJar)) {
                ZipEntry entry = jar.getEntry("package.properties");
                if (entry != null)
                    props.load(new InputStreamReader(jar.getInputStream(entry), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Tracer.trace(2, "Cannot read " + pluginJar + ": " + e.getMessage());
            }
        }
        pkg.setId(props.getProperty("id", ""));
        pkg.setMinIDMVersion(props.getProperty("minIDMVersion", ""));
        pkg.setMaxIDMVersion(props.getProperty("maxIDMVersion", ""));
        pkg.setReleaseDate(props.getProperty("releaseDate", ""));
        pkg.setVendorAddress(props.getProperty("vendorAddress", ""));
        pkg.setVendorUrl(props.getProperty("vendorUrl", ""));
        pkg.setVendorEmail(props.getProperty("vendorEmail", ""));
        pkg.setCategory(props.getProperty("category", ""));
        // no type is no known type: the type label stays empty
        pkg.setType(Integer.valueOf(props.getProperty("type", "0").trim()));
        pkg.setBase(Boolean.valueOf(props.getProperty("base", "false").trim()));
        for (String id: props.getProperty("dependencies", "").split(","))
            if (!id.trim().isEmpty())
                pkg.appendDependency(id.trim());
        for (String id: props.getProperty("mandatoryFeatures", "").split(","))
            if (!id.trim().isEmpty())
                pkg.appendMandatoryFeature(id.trim());
        for (String id: props.getProperty("optionalFeatures", "").split(","))
            if (!id.trim().isEmpty())
                pkg.appendOptionalFeature(id.trim());
    }

    private IDMPackageVersion findPkgVersion(String shortname, String version) {
        synchronized (packages) {
            for (IDMPackageVersion pkg: packages)
                if (pkg.getShortname().equals(shortname) && pkg.getVersion().equals(version))
                    return pkg;
        }
        return null;
    }

    /**
     * Age index 1 for the newest version of a package (by short name), 2 for the next, and so on.
     */
    private void setAgeIndexes() {
        Map<String, List<IDMPackageVersion>> versions = new HashMap<String, List<IDMPackageVersion>>();
        synchronized (packages) {
            for (IDMPackageVersion pkg: packages)
                versions.computeIfAbsent(pkg.getShortname(), k -> new ArrayList<IDMPackageVersion>()).add(pkg);
        }
        for (List<IDMPackageVersion> pkgs: versions.values()) {
            pkgs.sort(Comparator.comparing(IDMPackageVersion::getVersionSortable).reversed());
            for (int i = 0; i < pkgs.size(); i++)
                pkgs.get(i).setAgeIndex(i + 1);
        }
    }

    private void showProgress(final Label label, final String text) {
        label.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (!label.isDisposed())
                    label.setText(text);
            }
        });
    }
}
