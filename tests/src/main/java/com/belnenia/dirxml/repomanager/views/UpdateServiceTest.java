package com.belnenia.dirxml.repomanager.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

import com.belnenia.dirxml.tests.UI;

/**
 * UpdateService against an update site in a folder of this machine.
 */
public class UpdateServiceTest {

	private final Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
	// the class is first used on the display thread, as the view and the preference page use it
	private final String installed = UI.sync(() -> UpdateService.installedVersion.toString());
	private String updateSite;
	private File trace;

	@Before
	public void traceToFile() throws Exception {
		updateSite = prefs.get("UpdateSite", "");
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
		UpdateService.availableVersion = UpdateService.installedVersion;
	}

	private void site(String... versions) throws Exception {
		File site = Files.createTempDirectory("update-site").toFile();
		String xml = "<site>";
		for (String version: versions)
			xml += "<feature id=\"com.belnenia.dirxml.repomanager.feature\" url=\"features/com.belnenia.dirxml.repomanager.feature_" + version
					+ ".jar\" version=\"" + version + "\"/>";
		Files.write(new File(site, "site.xml").toPath(), (xml + "</site>").getBytes(StandardCharsets.UTF_8));
		prefs.put("UpdateSite", "file:" + site.getPath());
	}

	private List<String> traced(String text) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line: Files.readAllLines(trace.toPath()))
			if (line.contains(text))
				lines.add(line);
		return lines;
	}

	private static void waitForCheck() throws Exception {
		for (Job job: Job.getJobManager().find(null))
			if (job.getName().equals("AutoUpdate"))
				job.join();
	}

	@Test
	public void checkOffersNewestVersionWithItsUrlsOrSaysThereIsNone() throws Exception {
		site("0.9.0", "9.9.9", "9.1.0");
		UpdateService.update(true);
		Shell offer = UI.shell("Update available");
		assertNotNull(offer);
		assertEquals("features/com.belnenia.dirxml.repomanager.feature_9.9.9.jar", UpdateService.featureUrl);
		assertEquals("plugins/com.belnenia.dirxml.repomanager_9.9.9.jar", UpdateService.pluginUrl);
		UI.press(offer, "No");

		UpdateService.availableVersion = UpdateService.installedVersion;
		site("0.9.0", installed);
		UpdateService.update(true);
		Shell none = UI.shell("No Update available");
		assertNotNull(none);
		UI.press(none, "OK");
	}

	@Test
	public void automaticCheckRunsOnceTheIntervalHasPassed() throws Exception {
		site(installed);
		prefs.putBoolean("AutoUpdate", true);
		prefs.putInt("AutoUpdateInterval", 3600);
		prefs.put("AutoUpdateLastCheck", "20000101000000");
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
		UpdateService.update(false);
		waitForCheck();
		assertEquals(1, traced("No update available").size());
		assertEquals(1, traced("No need to check").size());

		prefs.putBoolean("AutoUpdate", false);
		prefs.put("AutoUpdateLastCheck", "20000101000000");
		UpdateService.update(false);
		waitForCheck();
		assertEquals(2, traced("No need to check").size());
	}

	@Test
	public void deleteOldVersionsChoosesOnlyOtherVersionsOfThePlugIn() throws Exception {
		File install = Files.createTempDirectory("install").toFile();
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
		assertEquals(2, outdated.size());
		assertTrue(outdated.get(0), outdated.get(0).contains("feature com.belnenia.dirxml.repomanager.feature_0.9.0 "));
		assertTrue(outdated.get(1), outdated.get(1).contains("plugin com.belnenia.dirxml.repomanager_0.9.0.jar "));
	}
}
