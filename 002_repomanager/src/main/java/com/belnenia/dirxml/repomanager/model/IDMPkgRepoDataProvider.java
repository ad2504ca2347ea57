package com.belnenia.dirxml.repomanager.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.Preferences;

/*
 * IDMPkgRepoDataProvider reads the repositories: the Designer install and those that Designer stores in its preferences.
 */

public class IDMPkgRepoDataProvider {
    /**
     * One entry of the JSON {"<name>":["<url>",<true|false>],...}, name and URL with \" and \\
     * escaped.
     */
    private static final Pattern REPO_ENTRY = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\\[\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*,\\s*(true|false)\\s*\\]");

    private final List<IDMPackageRepo> repos = new ArrayList<IDMPackageRepo>();

    /**
     * The value of the Designer preference "Content Updates URL JSON" while it is unset.
     */
    public static String getDefaultRepos() {
        return "{}";
    }

    /**
     * Reads the repositories again into the same list, which it returns: the installed repo first,
     * then every repo of the JSON, active or not.
     */
    public List<IDMPackageRepo> loadAllRepos() {
        Preferences designerPrefs = InstanceScope.INSTANCE.getNode("com.novell.idm");
        String reposJson = designerPrefs.get("Content Updates URL JSON", getDefaultRepos());
        repos.clear();
        repos.add(new IDMPackageRepo(IDMPackageRepo.INSTALLED, "file://" + Platform.getInstallLocation().getURL().getPath()));
        Matcher entry = REPO_ENTRY.matcher(reposJson);
        while (entry.find()) {
            repos.add(new IDMPackageRepo(entry.group(1).replaceAll("\\\\(.)", "$1"), entry.group(2).replaceAll("\\\\(.)", "$1")));
        }
        return repos;
    }
}
