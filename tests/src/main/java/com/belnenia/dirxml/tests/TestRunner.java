package com.belnenia.dirxml.tests;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.osgi.service.prefs.Preferences;

import com.belnenia.dirxml.repomanager.views.PackageVersionFilterTest;
import com.belnenia.dirxml.repomanager.views.RepoManagerViewTest;
import com.belnenia.dirxml.repomanager.views.TracerTest;
import com.belnenia.dirxml.repomanager.views.UpdateServiceTest;

/**
 * Runs the plug-ins' tests once the workbench is up, prints "N passed, N failed" and ends the host
 * with exit code 0, or 1 when a test failed.
 */
public class TestRunner implements IStartup {

	@Override
	public void earlyStartup() {
		// the other startup classes go on meanwhile
		new Thread("Plug-in tests") {
			public void run() {
				int exitCode = 2;
				try {
					waitForWorkbench();
					// no run calls the default update site: it points at a folder of this machine
					Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
					prefs.put("UpdateSite", Files.createTempDirectory("no-update-site").toUri().toString());
					prefs.putBoolean("AutoUpdate", false);
					JUnitCore core = new JUnitCore();
					core.addListener(new TextListener(System.out));
					Result result = core.run(TitleCustomizerTest.class, TracerTest.class, PackageVersionFilterTest.class,
							RepoManagerViewTest.class, UpdateServiceTest.class);
					int failed = result.getFailureCount();
					System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
					exitCode = failed == 0 ? 0 : 1;
				} catch (Throwable e) {
					e.printStackTrace();
				}
				System.out.flush();
				System.exit(exitCode);
			}
		}.start();
	}

	private static void waitForWorkbench() throws InterruptedException {
		for (int i = 0; i < 600 && !windowOpen(); i++)
			Thread.sleep(100);
		// the other startup classes have set the title by then
		Thread.sleep(3000);
	}

	private static boolean windowOpen() {
		final boolean[] open = { false };
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					open[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null;
				}
			});
		return open[0];
	}

	/**
	 * A new empty folder.
	 */
	public static File tempDir(String name) throws Exception {
		return Files.createTempDirectory(name).toFile();
	}
}
