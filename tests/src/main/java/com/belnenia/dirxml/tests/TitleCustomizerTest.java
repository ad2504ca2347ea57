/*
 * Checks that the title customizer sets the workbench window title from stored preferences, and
 * that its preference page edits and applies them. The tests run off the display thread, so every
 * widget read or write goes through UI.sync or UI.run. Each test writes titleMode and titleFormat
 * to the configuration node, and restoreDefaults removes both afterwards.
 */
package com.belnenia.dirxml.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

import com.belnenia.dirxml.designertitlecustomizer.DesignerTitleCustomizerPreferencePage;
import com.belnenia.dirxml.designertitlecustomizer.DesignerTitleCustomizerStartup;

public class TitleCustomizerTest {

	private final Preferences prefs = ConfigurationScope.INSTANCE.getNode("com.belnenia.dirxml.designertitlecustomizer");

	/**
	 * Runs after each test, even a failing one, so the mode and format one test stores do not
	 * carry into the next.
	 */
	@After
	public void restoreDefaults() {
		prefs.remove("titleMode");
		prefs.remove("titleFormat");
	}

	private static String title() {
		return UI.sync(new Callable<String>() {
			public String call() {
				return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText();
			}
		});
	}

	/**
	 * Polls through UI.waitFor every 100 ms for up to 30 seconds, so a retitle that lands after
	 * performOk returns is still seen; false means it never matched.
	 */
	private static boolean titleBecomes(final String expected) throws InterruptedException {
		return UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getText());
			}
		});
	}

	@Test
	public void startupSetsTitleFromStoredModeAndFormat() throws Exception {
		prefs.put("titleMode", "custom");
		// Every placeholder appears, split by "|", so the assertion checks each substitution in
		// one string.
		prefs.put("titleFormat", "$appName$|$appVersion$|$appType$|$installName$|$installLocation$|$wsName$|$wsLocation$");
		new DesignerTitleCustomizerStartup().earlyStartup();
		File install = new File(Platform.getInstallLocation().getURL().getPath());
		File workspace = new File(Platform.getInstanceLocation().getURL().getPath());
		assertEquals("Designer|4.8.0|LDAP|" + install.getName() + "|" + install.getPath() + "|" + workspace.getName() + "|" + workspace.getPath(), title());

		prefs.put("titleMode", "disabled");
		new DesignerTitleCustomizerStartup().earlyStartup();
		assertEquals("Designer", title());
	}

	@Test
	public void preferencePageCopiesPresetsAndApplyRetitles() throws Exception {
		final DesignerTitleCustomizerPreferencePage page = new DesignerTitleCustomizerPreferencePage();
		// The page is built inside a throwaway shell on the display thread; the finally block
		// disposes it.
		final Shell shell = UI.sync(new Callable<Shell>() {
			public Shell call() {
				Shell shell = new Shell(UI.display());
				page.init(PlatformUI.getWorkbench());
				page.createControl(shell);
				return shell;
			}
		});
		try {
			final Text format = UI.sync(new Callable<Text>() {
				public Text call() {
					return text(shell);
				}
			});
			// A preset fills the format field and disables it; only Custom Title Format enables
			// editing.
			select(shell, "Append Version and Workspace");
			assertEquals("$appName$ $appVersion$ - ($wsLocation$)", UI.sync(() -> format.getText()));
			assertFalse(UI.sync(() -> format.isEnabled()));

			select(shell, "Custom Title Format");
			assertTrue(UI.sync(() -> format.isEnabled()));
			UI.run(() -> format.setText("Custom $appName$"));
			UI.run(() -> page.performOk());
			assertTrue(titleBecomes("Custom Designer"));

			// Restore Defaults must reset both the format and the radio choice before the next
			// apply.
			UI.press(shell, "Restore &Defaults");
			assertEquals("$appName$ $appVersion$", UI.sync(() -> format.getText()));
			assertTrue(UI.sync(() -> UI.button(shell, "Append Version").getSelection()));
			UI.run(() -> page.performOk());
			assertTrue(titleBecomes("Designer 4.8.0"));
		} finally {
			UI.run(() -> shell.dispose());
		}
	}

	/**
	 * Clicks a radio button of the page.
	 */
	private static void select(final Shell shell, final String label) {
		UI.run(new Runnable() {
			public void run() {
				Button radio = UI.button(shell, label);
				// Unselects siblings by hand, since selecting one radio in code does not clear the
				// others; every sibling must be a Button or the cast fails.
				for (Control sibling: radio.getParent().getChildren())
					((Button) sibling).setSelection(sibling == radio);
				// setSelection sends no Selection event, so the page's listener is fired
				// explicitly.
				radio.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/**
	 * Depth-first search returning the first Text found, or null; the format field must be the
	 * page's first Text.
	 */
	private static Text text(Composite parent) {
		for (Control child: parent.getChildren()) {
			if (child instanceof Text)
				return (Text) child;
			if (child instanceof Composite) {
				Text found = text((Composite) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
