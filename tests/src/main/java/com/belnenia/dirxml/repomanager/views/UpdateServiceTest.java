/*
 * Tests UpdateService's update check, how a failed install is reported, proxy authentication
 * during downloads, the timed automatic check and removal of old versions. Each test points the
 * UpdateSite preference at a temp folder holding a site.xml, and traces to a fresh temp file that
 * traced() searches to count messages. The After method restores the site, tracing, AutoUpdate and
 * the static availableVersion. Tests that change the static installDir put it back in finally,
 * since every test shares it.
 */
package com.belnenia.dirxml.repomanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.Preferences;

import com.belnenia.dirxml.tests.UI;

/**
 * UpdateService against an update site in a folder of this machine.
 */
public class UpdateServiceTest {

	private final Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
	// the class is first used on the display thread, as the view and the preference page use it
	private final String installed = UI.sync(() -> UpdateService.installedVersion.toString());
	/**
	 * Read before each test and written back after it.
	 */
	private String updateSite;
	private File trace;

	@Before
	public void traceToFile() throws Exception {
		updateSite = prefs.get("UpdateSite", "");
		// A new file per test, so traced() counts only this test's lines.
		trace = File.createTempFile("trace", ".log");
		prefs.putBoolean("TraceToFile", true);
		prefs.put("TraceToFileAppend", "append");
		prefs.put("TraceFile", trace.getPath());
	}

	@After
	public void restore() {
		prefs.putBoolean("TraceToFile", false);
		prefs.put("UpdateSite", updateSite);
		prefs.putBoolean("AutoUpdate", false);
		// Without this reset, a version found in one test would look like an available update in
		// the next.
		UpdateService.availableVersion = UpdateService.installedVersion;
	}

	/**
	 * An update site folder listing these versions, set as the Update URL.
	 */
	private File site(String... versions) throws Exception {
		File site = Files.createTempDirectory("update-site").toFile();
		// Entries appear in the order given, all carrying the id of this plugin's own feature.
		String xml = "<site>";
		for (String version: versions)
			xml += "<feature id=\"com.belnenia.dirxml.repomanager.feature\" url=\"features/com.belnenia.dirxml.repomanager.feature_" + version
					+ ".jar\" version=\"" + version + "\"/>";
		Files.write(new File(site, "site.xml").toPath(), (xml + "</site>").getBytes(StandardCharsets.UTF_8));
		prefs.put("UpdateSite", "file:" + site.getPath());
		return site;
	}

	private List<String> traced(String text) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line: Files.readAllLines(trace.toPath()))
			if (line.contains(text))
				lines.add(line);
		return lines;
	}

	private static void waitForCheck() throws Exception {
		// find(null) returns all jobs. Each job named AutoUpdate is joined; if there is none, this
		// returns at once.
		for (Job job: Job.getJobManager().find(null))
			if (job.getName().equals("AutoUpdate"))
				job.join();
	}

	@Test
	public void checkOffersNewestVersionWithItsUrlsOrSaysThereIsNone() throws Exception {
		// 9.9.9 is chosen although it is listed before 9.1.0. The plugin URL is built from the
		// plugin id without ".feature", under plugins/.
		site("0.9.0", "9.9.9", "9.1.0");
		UpdateService.update(true);
		Shell offer = UI.shell("Update available");
		assertNotNull(offer);
		assertEquals("features/com.belnenia.dirxml.repomanager.feature_9.9.9.jar", UpdateService.featureUrl);
		assertEquals("plugins/com.belnenia.dirxml.repomanager_9.9.9.jar", UpdateService.pluginUrl);
		UI.press(offer, "No");

		UpdateService.availableVersion = UpdateService.installedVersion;
		// When the newest listed version equals the installed one, the answer is "No Update
		// available".
		site("0.9.0", installed);
		UpdateService.update(true);
		Shell none = UI.shell("No Update available");
		assertNotNull(none);
		UI.press(none, "OK");
	}

	@Test
	public void failedInstallIsReported() throws Exception {
		File folder = site("9.9.9");
		// The files hold plain text rather than JARs, so installing them fails after Yes.
		for (String jar: new String[] { "features/com.belnenia.dirxml.repomanager.feature_9.9.9.jar", "plugins/com.belnenia.dirxml.repomanager_9.9.9.jar" }) {
			new File(folder, jar).getParentFile().mkdirs();
			Files.write(new File(folder, jar).toPath(), "no JAR".getBytes(StandardCharsets.UTF_8));
		}
		String installDir = UpdateService.installDir;
		// The trailing slash matches how installDir is joined with paths.
		UpdateService.installDir = Files.createTempDirectory("install").toString() + "/";
		try {
			UpdateService.update(true);
			Shell offer = UI.shell("Update available");
			assertNotNull(offer);
			UI.press(offer, "Yes");
			Shell failed = UI.shell("Update failed");
			assertNotNull(failed);
			UI.press(failed, "OK");
		} finally {
			UpdateService.installDir = installDir;
		}
	}

	@Test
	public void proxyCredentialsGoToTheProxyOnly() throws Exception {
		// The port was free a moment ago and nothing listens on it now, so any connection through
		// this proxy is refused.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		// the workbench's proxy service, with a proxy that needs a user and password (this host has
		// no secure storage to keep them)
		IProxyData http = (IProxyData) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProxyData.class },
				(proxy, method, args) -> method.getName().equals("getHost") ? "127.0.0.1" : method.getName().equals("getPort") ? closed
						: method.getName().equals("getUserId") ? "proxyuser" : method.getName().equals("getPassword") ? "secret" : null);
		// The service's select returns the one proxy above for every URL. hashCode returns 0
		// because the registry may call it, and every other method returns null.
		IProxyService proxies = (IProxyService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IProxyService.class },
				(proxy, method, args) -> method.getName().equals("select") ? new IProxyData[] { http } : method.getName().equals("hashCode") ? 0 : null);
		BundleContext context = FrameworkUtil.getBundle(RepoTools.class).getBundleContext();
		// The highest ranking makes the tracker pick this service over the workbench's own.
		ServiceRegistration<?> registration = context.registerService(IProxyService.class.getName(), proxies,
				FrameworkUtil.asDictionary(Map.of(Constants.SERVICE_RANKING, Integer.MAX_VALUE)));
		// proxyTracker is opened here so it sees the service just registered.
		RepoManagerView.proxyTracker.open();
		try {
			URL url = new URL("http://updates.invalid/site.xml");
			// The download sets the default Authenticator that the next two lines query.
			RepoTools.downloadFileFromURL(url);
			// A proxy request gets the proxy user, while a server request gets null, so the
			// credentials never reach the update host.
			assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("127.0.0.1", null, closed, "http", "", "basic", url, RequestorType.PROXY).getUserName());
			assertNull(Authenticator.requestPasswordAuthentication("updates.invalid", null, 80, "http", "", "basic", url, RequestorType.SERVER));
		} finally {
			// Clears the default Authenticator so later connections in this JVM do not use it.
			Authenticator.setDefault(null);
			registration.unregister();
		}
	}

	@Test
	public void automaticCheckRunsOnceTheIntervalHasPassed() throws Exception {
		site(installed);
		prefs.putBoolean("AutoUpdate", true);
		prefs.putInt("AutoUpdateInterval", 3600);
		// An old last-check stamp makes the interval count as passed.
		prefs.put("AutoUpdateLastCheck", "20000101000000");
		// update(false) is the automatic check: it runs as the AutoUpdate job and traces its
		// result without a dialog.
		UpdateService.update(false);
		waitForCheck();
		assertEquals(1, traced("No update available").size());
		// asked by hand only: no dialog
		assertNull(UI.sync(() -> {
			for (Shell shell: UI.display().getShells())
				if (shell.isVisible() && "No Update available".equals(shell.getText()))
					return shell;
			return null;
		}));
		// Right after a check the interval has not passed again, so this traces "No need to check"
		// and adds no new result.
		UpdateService.update(false);
		waitForCheck();
		assertEquals(1, traced("No update available").size());
		assertEquals(1, traced("No need to check").size());

		prefs.putBoolean("AutoUpdate", false);
		// With AutoUpdate off, even an old stamp gives "No need to check".
		prefs.put("AutoUpdateLastCheck", "20000101000000");
		UpdateService.update(false);
		waitForCheck();
		assertEquals(2, traced("No need to check").size());
	}

	@Test
	public void deleteOldVersionsChoosesOnlyOtherVersionsOfThePlugIn() throws Exception {
		File install = Files.createTempDirectory("install").toFile();
		// One old and one current copy of this plugin's feature and plugin, plus an old version of
		// another package.
		for (String folder: new String[] { "features/com.belnenia.dirxml.repomanager.feature_0.9.0",
				"features/com.belnenia.dirxml.repomanager.feature_" + installed, "features/acme.feature_0.9.0", "plugins" })
			new File(install, folder).mkdirs();
		for (String jar: new String[] { "plugins/com.belnenia.dirxml.repomanager_0.9.0.jar",
				"plugins/com.belnenia.dirxml.repomanager_" + installed + ".jar", "plugins/acme_0.9.0.jar" })
			new File(install, jar).createNewFile();
		String installDir = UpdateService.installDir;
		UpdateService.installDir = install.getPath() + "/";
		try {
			UpdateService.deleteOldVersions();
		} finally {
			UpdateService.installDir = installDir;
		}
		List<String> outdated = traced("Registering outdated");
		// Only the 0.9.0 copies of this plugin are registered, feature first. The trailing space
		// in each expected text stops a longer name from matching.
		assertEquals(2, outdated.size());
		assertTrue(outdated.get(0), outdated.get(0).contains("feature com.belnenia.dirxml.repomanager.feature_0.9.0 "));
		assertTrue(outdated.get(1), outdated.get(1).contains("plugin com.belnenia.dirxml.repomanager_0.9.0.jar "));
	}
}
