/*
 * Checks a remote update site for a newer build of this plug-in and, once the user agrees,
 * installs it into the platform's install folder. update schedules a background job that reads its
 * settings from instance preferences, decides from the last-check timestamp and interval whether
 * to look, downloads site.xml and picks the highest matching feature version. Dialogs are posted
 * to the UI thread with asyncExec, and a confirmed update starts a second job that downloads the
 * feature and plug-in jars, unpacks and copies them, then offers a restart. Static fields carry
 * state between these steps: the chosen feature and plug-in paths, the available and installed
 * versions, and flags for the outcome. Outdated feature folders and plug-in jars are only marked
 * for deletion when the JVM exits.
 */
package com.belnenia.dirxml.repomanager.views;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Version;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UpdateService {
    public static Boolean               defaultAutoUpdate         = true;
    /**
     * Interval in seconds, 86400 for one day; it is turned into milliseconds only at the
     * comparison in the check job.
     */
    public static int                   defaultAutoUpdateInterval = 24 * 3600;
    public static String                defaultUpdateSite         = "https://updates.example/public/designer_tools";
    /**
     * Base of the update site, taken from preferences on each run; the site.xml and jar URLs are
     * built by appending to it.
     */
    static String                       baseUrl                   = "";
    /**
     * Path of the newest feature jar relative to baseUrl, set only when a strictly higher version
     * is found, and kept between runs.
     */
    static String                       featureUrl                = "";
    static String                       pluginUrl                 = "";
    /**
     * Path part of the install location URL; other paths are built by plain string joins onto it.
     */
    static String                       installDir                = Platform.getInstallLocation().getURL().getPath();
    static boolean                      updateAvailable           = false;
    static boolean                      updateInstalled           = false;
    static boolean                      restartRequired           = false;
    /**
     * Taken once when the class is loaded and used as the parent of every dialog below.
     */
    static Shell                        shell                     = Display.getDefault().getActiveShell();
    static Version                      installedVersion          = Platform.getBundle("com.belnenia.dirxml.repomanager").getVersion();
    /**
     * Starts equal to the installed version so only strictly newer entries are picked up; it is
     * static, so a later check compares against the best version seen by an earlier one.
     */
    static Version                      availableVersion          = installedVersion;

    /**
     * Returns at once; all work runs in a scheduled job. With forced true the check ignores the
     * auto-update switch and the interval, and a "no update" message is shown when nothing newer
     * exists.
     */
    public static void update(final boolean forced) {

        Job checkForUpdates = new Job("AutoUpdate") {
                @Override
                protected IStatus run(IProgressMonitor monitor) {

                    // Six units are declared; this job reports three of them, after the timestamp
                    // is saved, after site.xml is read and after the feature scan.
                    monitor.beginTask("Check for Updates", 6);

                    Tracer.trace("Checking for updates...");
                    Tracer.trace(2, "Current version: " + installedVersion.toString());

                    // Get stored values, provide default values if preferences are not set up.
                    Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
                    // Each setting is read with a default and written back, so the preference node
                    // ends up holding every key even on first use.
                    baseUrl = prefs.get("UpdateSite", defaultUpdateSite);
                    prefs.put("UpdateSite", baseUrl);

                    Boolean autoUpdate = prefs.getBoolean("AutoUpdate", defaultAutoUpdate);
                    prefs.putBoolean("AutoUpdate", autoUpdate);

                    int autoUpdateInterval = prefs.getInt("AutoUpdateInterval", defaultAutoUpdateInterval);
                    prefs.putInt("AutoUpdateInterval", autoUpdateInterval);

                    Tracer.trace(2, autoUpdate + ", " + autoUpdateInterval + ", " + baseUrl);

                    Date now = new Date();

                    // Check if regular update check is needed
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                    // The fallback timestamp lies far in the past, so with automatic updates on a
                    // first run finds the interval elapsed and performs a check.
                    String lastCheck = prefs.get("AutoUpdateLastCheck", "20000101000000");
                    Date lastCheckTime = null;
                    try {
                        lastCheckTime = dateFormat.parse(lastCheck);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    // Example: with the default 86400-second interval, a last check 25 hours ago
                    // gives a 90000000 ms gap, which exceeds 86400000 ms and triggers the check;
                    // the 1000L keeps the product in long arithmetic.
                    if (forced || (autoUpdate && now.getTime() - lastCheckTime.getTime() > autoUpdateInterval * 1000L)) {
                        // The timestamp is saved and flushed before any network access, so a
                        // failing download still counts as a check and delays the next automatic
                        // one by a full interval.
                        prefs.put("AutoUpdateLastCheck", dateFormat.format(now));
                        try {
                            prefs.flush();
                        } catch (BackingStoreException e) {
                            e.printStackTrace();
                        }
                        monitor.worked(1);
                        try {

                            URL siteXmlUrl = new URL(baseUrl + "/site.xml");
                            Tracer.trace(2, "Downloading " + siteXmlUrl.toString());
                            Document siteXmlDoc = RepoTools.readSiteXmlFromUrl(siteXmlUrl);
                            monitor.worked(1);
                            // A null document skips the rest silently; no dialog is shown in that
                            // case.
                            if (siteXmlDoc != null) {

                                // Init XPath Objects.
                                // Search for all Features.
                                XPath xPath = XPathFactory.newInstance().newXPath();
                                // Selects every feature entry whose id starts with this plug-in's
                                // bundle name; other features on the site are ignored.
                                NodeList featureNodeList = (NodeList) xPath.compile("/site/feature[starts-with(@id,\"com.belnenia.dirxml.repomanager\")]").evaluate(siteXmlDoc, XPathConstants.NODESET);

                                for (int i = 0; i < featureNodeList.getLength(); i++) {

                                    String version = featureNodeList.item(i).getAttributes().getNamedItem("version").getNodeValue();
                                    Version thisVersion = new Version(version);
                                    Tracer.trace(2, "Found available version: " + thisVersion.toString());
                                    // Keeps the highest version in the list; equal versions do not
                                    // replace the current choice, so the first of two identical
                                    // entries wins.
                                    if (thisVersion.compareTo(availableVersion) > 0) {
                                        availableVersion = thisVersion;
                                        featureUrl = featureNodeList.item(i).getAttributes().getNamedItem("url").getNodeValue();
                                        // Derives the plug-in jar from the feature jar path, for
                                        // example features/foo.feature_1.2.0.jar becomes
                                        // plugins/foo_1.2.0.jar.
                                        pluginUrl = featureUrl.replace("features/", "plugins/").replace(".feature", "");
                                    }

                                }

                                monitor.worked(1);
                                Tracer.trace(2, "Lastest version: " + availableVersion.toString());
                                prefs.put("AutoUpdateLastCheck", dateFormat.format(now));

                                // Only a version strictly above the installed one leads to an
                                // update prompt.
                                if (availableVersion.compareTo(installedVersion) > 0) {
                                    Tracer.trace(2, "Update available...");
                                    updateAvailable = true;
                                    // The dialog must run on the UI thread, so it is posted there;
                                    // the install then runs in its own job so the download does
                                    // not block the UI.
                                    Display.getDefault().asyncExec(new Runnable() {
                                            @Override
                                            public void run() {

                                                if (confirmUpdate()) {
                                                    Job install = new Job("Install Update") {
                                                            @Override
                                                            protected IStatus run(IProgressMonitor monitor) {
                                                                try {
                                                                    // Feature and plug-in jars are fetched from the site
                                                                    // before anything in the install folder is touched.
                                                                    URL featureJarUrl = new URL(baseUrl + "/" + featureUrl);
                                                                    Tracer.trace(2, "Downloading feature " + featureJarUrl.toString());
                                                                    File featureJarTemp = RepoTools.downloadFileFromURL(featureJarUrl);
                                                                    // The unpacked feature goes into a folder named
                                                                    // after the jar without its .jar suffix, for example
                                                                    // features/foo.feature_1.2.0.
                                                                    File featureDir = new File(installDir + "/" + featureUrl.replaceFirst("\\.jar$", ""));
                                                                    monitor.worked(1);

                                                                    URL pluginJarUrl = new URL(baseUrl + "/" + pluginUrl);
                                                                    Tracer.trace(2, "Downloading plugin " + pluginJarUrl.toString());
                                                                    File pluginJarTemp = RepoTools.downloadFileFromURL(pluginJarUrl);
                                                                    File pluginJar = new File(installDir + "/" + pluginUrl);
                                                                    monitor.worked(1);

                                                                    // Both downloads must have produced files and both
                                                                    // targets must resolve inside the install folder;
                                                                    // otherwise nothing is written and the failure
                                                                    // dialog is shown.
                                                                    if (pluginJarTemp != null && featureJarTemp != null && pluginJarTemp.isFile() && featureJarTemp.isFile() && isWithinInstallDir(featureDir) && isWithinInstallDir(pluginJar)) {
                                                                        Tracer.trace(2, "Installing feature to " + featureDir.toString());
                                                                        // The target folder may not exist for a new version,
                                                                        // so it is created before unpacking.
                                                                        Files.createDirectories(featureDir.toPath());
                                                                        // try-with-resources closes the zip even if
                                                                        // unpacking throws, and the IOException then reaches
                                                                        // the handler below.
                                                                        try (ZipFile featureZip = new ZipFile(featureJarTemp)) {
                                                                            JarTools.unzip(featureZip, featureDir);
                                                                        }
                                                                        File featureXml = new File(featureDir, "feature.xml");

                                                                        monitor.worked(1);

                                                                        Tracer.trace(2, "Installing plugin to " + pluginJar.toString());
                                                                        // REPLACE_EXISTING lets a jar of the same name be
                                                                        // overwritten instead of failing the copy.
                                                                        CopyOption[] copyOptions = new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING };
                                                                        Files.copy(pluginJarTemp.toPath(), pluginJar.toPath(), copyOptions);
                                                                        monitor.worked(1);

                                                                        // Success is judged by the presence of the unpacked
                                                                        // feature.xml and the copied plug-in jar.
                                                                        if (featureXml.isFile() && pluginJar.isFile()) {

                                                                            updateInstalled = true;
                                                                            // Raising installedVersion first makes
                                                                            // deleteOldVersions treat the just-replaced version
                                                                            // as outdated.
                                                                            installedVersion = availableVersion;
                                                                            deleteOldVersions();
                                                                            Display.getDefault().asyncExec(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        if (confirmReboot()) {
                                                                                            PlatformUI.getWorkbench().restart();
                                                                                        } else {
                                                                                            // A declined restart is only recorded in the flag;
                                                                                            // the new version stays inactive until the next
                                                                                            // start.
                                                                                            restartRequired = true;
                                                                                        }
                                                                                    }
                                                                                });

                                                                        } else {
                                                                            Display.getDefault().asyncExec(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        updateFailed();
                                                                                    }
                                                                                });
                                                                        }
                                                                    } else {
                                                                        // A download failed, or a target lies outside the install folder
                                                                        Display.getDefault().asyncExec(UpdateService::updateFailed);
                                                                    }
                                                                } catch (MalformedURLException e) {
                                                                    // A malformed URL is only printed; unlike an
                                                                    // IOException it shows no dialog.
                                                                    e.printStackTrace();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                    Display.getDefault().asyncExec(UpdateService::updateFailed);
                                                                }
                                                                // The job reports OK on every path; failures reach
                                                                // the user through the dialog instead of the job
                                                                // status.
                                                                return Status.OK_STATUS;
                                                            }
                                                        };

                                                    // setUser(true) makes the job's progress visible to
                                                    // the user.
                                                    install.setUser(true);
                                                    install.schedule();
                                                }
                                            }
                                        });

                                } else {
                                    // With nothing newer available, any leftovers from earlier
                                    // versions are still marked for removal.
                                    deleteOldVersions();
                                    Tracer.trace(2, "No update available...");
                                    // Automatic checks stay silent here; only a forced check tells
                                    // the user that no update exists.
                                    if (forced) {
                                        Display.getDefault().asyncExec(new Runnable() {
                                                @Override
                                                public void run() {
                                                    noUpdate();
                                                }
                                            });
                                    }

                                }

                            }

                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (XPathExpressionException e2) {
                            e2.printStackTrace();
                        }

                    } else {
                        Tracer.trace(2, "No need to check... ");
                        // Returning early skips the site download; the saved timestamp stays
                        // unchanged so the interval keeps counting from the last real check.
                        return Status.OK_STATUS;
                    }
                    return Status.OK_STATUS;
                }

            };

        checkForUpdates.setUser(true);
        checkForUpdates.schedule();
    }

    /**
     * Guards the install targets against paths that escape the install folder, including through
     * ".." parts, by comparing canonical paths.
     */
    private static boolean isWithinInstallDir(File file) throws IOException {
        String base = new File(installDir).getCanonicalPath();
        // Appending the separator stops a sibling with a shared prefix from passing: with base
        // /opt/app/, a target in /opt/app2/ does not match.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * The "Yes" button has index 0, which equals MessageDialog.OK, so only that button returns
     * true; closing the dialog returns a different code and counts as "No".
     */
    static boolean confirmUpdate() {
        MessageDialog dialog = new MessageDialog(shell, "Update available", null, "A newer version of Parcel Service is available. Do you want to update now?", MessageDialog.QUESTION, new String[] { "Yes", "No" }, 0);
        if (dialog.open() == MessageDialog.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same button mapping as confirmUpdate; true leads to an immediate workbench restart.
     */
    static boolean confirmReboot() {
        MessageDialog dialog = new MessageDialog(shell, "Update installed", null, "Parcel Service has been updated. Restart Designer to activate the new version now?", MessageDialog.QUESTION, new String[] { "Yes", "No" }, 0);
        if (dialog.open() == MessageDialog.OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shown after a failed or rejected install; it has a single OK button and the result is
     * ignored.
     */
    static void updateFailed() {
        MessageDialog dialog = new MessageDialog(shell, "Update failed", null, "Parcel Service could not be updated. Please check the error log and try again later.", MessageDialog.ERROR, new String[] { "OK" }, 0);
        dialog.open();
    }

    static void noUpdate() {
        MessageDialog dialog = new MessageDialog(shell, "No Update available", null, "You are already running the latest version of Parcel Service.", MessageDialog.INFORMATION, new String[] { "OK" }, 0);
        dialog.open();
    }

    /**
     * Marks every matching feature folder and plug-in jar whose name does not contain the current
     * installedVersion string for deletion when the JVM exits; nothing is removed while the
     * platform runs.
     */
    static void deleteOldVersions() {
        Tracer.trace(1, "Calling deleteOldVersions()");
        try {
            // The subfolder name is joined without a separator, so installDir must end in one for
            // this path to be correct.
            File featuresFolder = new File(installDir + "features/");
            if (featuresFolder.isDirectory()) {
                for (File feature : featuresFolder.listFiles()) {
                    // The folder is registered before its files; deleteOnExit deletes in reverse
                    // order of registration, so the files go first and the then-empty folder after
                    // them. Only files directly inside the folder are registered.
                    if (feature.isDirectory() && feature.getName().matches("com.belnenia.dirxml.repomanager.feature.+") && !feature.getName().contains(installedVersion.toString())) {
                        Tracer.trace(2, "Registering outdated feature " + feature.getName() + " for deletion on exit.");
                        feature.deleteOnExit();
                        for (File file : feature.listFiles()) {
                            file.deleteOnExit();
                        }
                    }
                }
            }

            File pluginsFolder = new File(installDir + "plugins/");
            if (pluginsFolder.isDirectory()) {
                for (File file : pluginsFolder.listFiles()) {

                    // Plug-in jars are single files, so one registration per jar is enough; the
                    // version test again uses the name string of installedVersion.
                    if (file.isFile() && file.getName().matches("com.belnenia.dirxml.repomanager_.+jar") && !file.getName().contains(installedVersion.toString())) {
                        Tracer.trace(2, "Registering outdated plugin " + file.getName() + " for deletion on exit.");
                        file.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            Tracer.trace(1, "Caught exception " + e.getMessage());
            e.printStackTrace();
        }
    }
}
