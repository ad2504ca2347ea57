/*
 * Tests the package repository view inside a running workbench, using two temporary file-based
 * repositories built once before all tests. Setup writes package JARs and site.xml entries,
 * registers both repositories through a JSON preference, and opens the view. Helpers read the
 * view's private fields by reflection and drive its widgets by sending SWT events on the display
 * thread through UI. Tests run in name order and share the one view and its repositories, so each
 * test depends on earlier ones restoring filters, marks and files. For example, p6 removes the
 * suite package it adds, and p8's extra package is why p9 expects seven rows.
 */
package com.belnenia.dirxml.repomanager.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.service.prefs.Preferences;

import com.belnenia.dirxml.repomanager.model.IDMPackageRepo;
import com.belnenia.dirxml.repomanager.model.IDMPackageVersion;
import com.belnenia.dirxml.tests.UI;

/**
 * The Parcel Service view with two repositories made here: Repo A holds acme 1.9.0, 1.10.0 and
 * 2.0.0, base 1.0.0 and tool 1.0.0 (which depends on base); Repo B holds acme 2.0.0.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RepoManagerViewTest {

	/**
	 * Preference node the view reads its auto-refresh and filter settings from.
	 */
	static final Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
	/**
	 * Node holding the repository list as JSON; the view builds one column per entry.
	 */
	static final Preferences designer = InstanceScope.INSTANCE.getNode("com.novell.idm");
	/**
	 * Later tests change these folders on disk (p7 saves into repoB), so their contents build up
	 * across tests.
	 */
	static File repoA, repoB;
	/**
	 * Reassigned by every showView, so after a reopen the helpers always read the new view
	 * instance.
	 */
	static RepoManagerView view;

	@BeforeClass
	public static void openViewOnTwoRepos() throws Exception {
		// Auto refresh stays off until p9, which switches it on and restores both values in its
		// finally block.
		prefs.putBoolean("AutoRefresh", false);
		prefs.put("AutoRefreshAction", "reload");
		repoA = newRepo();
		pkg(repoA, "acme", "1.9.0", "Acme LDAP Driver", "id=ACME");
		pkg(repoA, "acme", "1.10.0", "Acme LDAP Driver", "id=ACME");
		pkg(repoA, "acme", "2.0.0", "Acme LDAP Driver", "id=ACME");
		pkg(repoA, "base", "1.0.0", "Base Library", "id=BASE");
		pkg(repoA, "tool", "1.0.0", "Tool", "id=TOOL\ndependencies=BASE");
		repoB = newRepo();
		pkg(repoB, "acme", "2.0.0", "Acme LDAP Driver", "id=ACME");
		// Each entry maps a column title to a URL and a flag. The titles "Repo A" and "Repo B" are
		// what cell and row look up, in this order. The preference must be written before showView
		// so that the first load sees both repositories.
		designer.put("Content Updates URL JSON", "{\"Repo A\":[\"" + url(repoA) + "\",true],\"Repo B\":[\"" + url(repoB) + "\",true]}");
		showView();
	}

	static File newRepo() throws Exception {
		File repo = Files.createTempDirectory("repo").toFile();
		// Creates site.xml, features, plugins and deprecations (p8 checks these); pkg needs the
		// site.xml it writes to contain a closing site tag.
		RepoTools.initializeNewRepo(repo.getPath());
		return repo;
	}

	static String url(File repo) {
		return "file://" + repo.getPath() + "/";
	}

	/**
	 * A package version as the README describes it: feature JAR, plugin JAR, site.xml entry.
	 */
	static void pkg(File repo, String shortname, String version, String label, String properties) throws Exception {
		// For example, acme 1.10.0 gives features/acme.feature_1.10.0.jar; p7 asserts on these
		// exact names.
		File feature = new File(repo, "features/" + shortname + ".feature_" + version + ".jar");
		jar(feature, "feature.xml", "<feature id=\"" + shortname + ".feature\" version=\"" + version + "\" label=\"" + label
				+ "\" provider-name=\"Acme Inc.\"><description>A package</description></feature>");
		// The properties carry the package id, and dependencies name ids, not shortnames: tool's
		// dependency is BASE.
		jar(new File(repo, "plugins/" + shortname + "_" + version + ".jar"), "package.properties", properties);
		File site = new File(repo, "site.xml");
		String xml = new String(Files.readAllBytes(site.toPath()), StandardCharsets.UTF_8);
		// Each call inserts its entry before the closing tag, so site.xml lists versions in call
		// order.
		xml = xml.replace("</site>", "<feature id=\"" + shortname + ".feature\" url=\"features/" + feature.getName() + "\" version=\"" + version + "\"/></site>");
		Files.write(site.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	static void jar(File file, String entry, String content) throws Exception {
		// Closing the stream in try-with-resources writes the ZIP's central directory; without it
		// the JAR is unreadable.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	static void showView() throws Exception {
		// UI.sync runs the call on the display thread and hands back its result.
		view = UI.sync(() -> (RepoManagerView) page().showView(RepoManagerView.ID));
		// Every test starts only after the initial load has finished.
		assertTrue(loaded());
	}

	static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * A field of the view, as its own code sees it.
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(String name) {
		try {
			// getDeclaredField sees only fields declared in RepoManagerView itself. A renamed
			// field shows up as a RuntimeException wrapping NoSuchFieldException.
			Field field = RepoManagerView.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(view);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean loaded() throws InterruptedException {
		// The job is null until loading starts. A result plus an enabled copy button is taken as
		// the sign that the table is filled.
		return UI.waitFor(() -> {
			Job job = get("loadReposAndPackages");
			return job != null && job.getResult() != null && ((Button) get("copy")).isEnabled();
		});
	}

	static Table table() {
		return view.getViewer().getTable();
	}

	static void click(String widget) {
		UI.run(() -> {
			Event event = new Event();
			// The button gets a MouseDown with button 1, the left button, rather than a Selection
			// event.
			event.button = 1;
			((Button) get(widget)).notifyListeners(SWT.MouseDown, event);
		});
	}

	static void reload() throws Exception {
		click("reload");
		// Waits for the new load, so callers can read the table right away.
		assertTrue(loaded());
	}

	static int column(String title) {
		return UI.sync(() -> {
			// Returns -1 for an unknown title; p8 polls for a value above 0 to see the Repo C
			// column appear.
			for (int i = 0; i < table().getColumnCount(); i++)
				if (table().getColumn(i).getText().equals(title))
					return i;
			return -1;
		});
	}

	/**
	 * The texts of one column, row by row.
	 */
	static List<String> cells(String title) {
		// The index is resolved before the sync block because column() itself runs a sync.
		final int column = column(title);
		return UI.sync(() -> {
			List<String> cells = new ArrayList<String>();
			for (int i = 0; i < table().getItemCount(); i++)
				cells.add(table().getItem(i).getText(column));
			return cells;
		});
	}

	static String cell(String shortname, String version, String repo) {
		// Shortname plus Build identifies a row. Build holds the version text, which is why p3
		// reads versions from it.
		List<String> shortnames = cells("Shortname"), versions = cells("Build");
		for (int i = 0; i < shortnames.size(); i++)
			if (shortnames.get(i).equals(shortname) && versions.get(i).equals(version))
				return cells(repo).get(i);
		// No matching row gives null, which row() prints as "null".
		return null;
	}

	/**
	 * The cells of a package version in the columns Installed, Repo A and Repo B.
	 */
	static String row(String shortname, String version) {
		// For example, acme 1.9.0, found only in Repo A, gives "|✓|": empty Installed, a check
		// mark, then empty.
		return cell(shortname, version, IDMPackageRepo.INSTALLED) + "|" + cell(shortname, version, "Repo A") + "|" + cell(shortname, version, "Repo B");
	}

	static String label(String name) {
		return UI.sync(() -> ((Label) get(name)).getText());
	}

	/**
	 * keyCode stands for the last key typed. SWT.ESC clears the text: in p2 only the age filter is
	 * left afterwards.
	 */
	static void search(String text, int keyCode) {
		UI.run(() -> {
			Text search = get("searchText");
			search.setText(text);
			Event event = new Event();
			event.keyCode = keyCode;
			search.notifyListeners(SWT.KeyUp, event);
		});
	}

	/**
	 * Button.setSelection sends no event, so the Selection listeners are notified by hand.
	 */
	static void tick(String box, boolean selected) {
		UI.run(() -> {
			Button button = get(box);
			button.setSelection(selected);
			button.notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	public void p1_listsEachVersionOnceWithAColumnPerRepo() throws Exception {
		// Shown rows over total rows, with a leading space. There are five versions: acme appears
		// three times, plus base and tool. acme 2.0.0 sits in both repositories but is listed
		// once.
		assertEquals(" 5/5", label("itemCount"));
		assertTrue(column(IDMPackageRepo.INSTALLED) < column("Repo A") && column("Repo A") < column("Repo B"));
		assertEquals("|\u2713|\u2713", row("acme", "2.0.0"));
		assertEquals("|\u2713|", row("acme", "1.9.0"));
		// the newest version is 1, then by version numbers, not by text
		List<IDMPackageVersion> all = get("allPackages");
		for (IDMPackageVersion pkg: all)
			if (pkg.getShortname().equals("acme"))
				assertEquals(pkg.getVersion(), pkg.getVersion().equals("2.0.0") ? 1 : pkg.getVersion().equals("1.10.0") ? 2 : 3, (int) pkg.getAgeIndex());
	}

	@Test
	public void p2_filterNarrowsRowsAndStaysAfterReopen() throws Exception {
		// The regex matches the label "Acme LDAP Driver", so only the three acme rows stay.
		search("^Acme.*Driver$", 'r');
		assertEquals(" 3/5", label("itemCount"));
		// An age index of at most 1 keeps the newest version of each shortname, so with the acme
		// filter only 2.0.0 remains.
		UI.run(() -> ((Text) get("maxAgeIndexText")).setText("1"));
		tick("maxAgeFilter", true);
		assertEquals(" 1/5", label("itemCount"));
		search("ACME", 'e');
		assertEquals(" 1/5", label("itemCount"));
		// The count falls to 0 once names are excluded, so "ACME" matched through the names.
		tick("searchInNames", false);
		assertEquals(" 0/5", label("itemCount"));
		tick("searchInNames", true);
		// the version is metadata
		search("^2\\.0", '0');
		assertEquals(" 1/5", label("itemCount"));
		tick("searchInMetadata", false);
		assertEquals(" 0/5", label("itemCount"));
		tick("searchInMetadata", true);

		// Hiding disposes the view, and showView builds a new one. The search text and the age
		// filter must come back from saved state.
		UI.run(() -> page().hideView(view));
		showView();
		assertEquals("^2\\.0", UI.sync(() -> ((Text) get("searchText")).getText()));
		assertEquals(" 1/5", label("itemCount"));
		// ESC clears only the search. The age filter still keeps the newest acme, base and tool,
		// so 3 of 5.
		search("^2\\.0", SWT.ESC);
		assertEquals(" 3/5", label("itemCount"));
		tick("maxAgeFilter", false);
		assertEquals(" 5/5", label("itemCount"));
	}

	@Test
	public void p3_sortWidthsAndOrderSurviveReloadAndReopen() throws Exception {
		// The first click on Version sorts ascending by version number, so 1.9.0 comes before
		// 1.10.0. The second click reverses the order, which is why SWT.DOWN is expected later.
		final int version = column("Version");
		UI.run(() -> table().getColumn(version).notifyListeners(SWT.Selection, new Event()));
		assertEquals("[1.0.0, 1.0.0, 1.9.0, 1.10.0, 2.0.0]", cells("Build").toString());
		UI.run(() -> table().getColumn(version).notifyListeners(SWT.Selection, new Event()));
		assertEquals("[2.0.0, 1.10.0, 1.9.0, 1.0.0, 1.0.0]", cells("Build").toString());
		// Widens column 0 to 123 and swaps column 0 with Version in the display order, keeping the
		// array to compare after reload and reopen.
		final int[] order = UI.sync(() -> {
			table().getColumn(0).setWidth(123);
			int[] swapped = table().getColumnOrder();
			swapped[0] = version;
			swapped[version] = 0;
			table().setColumnOrder(swapped);
			return swapped;
		});

		// Pass 0 only reloads the data; pass 1 recreates the view. Both must keep the sort, width
		// and column order.
		for (int reopen = 0; reopen < 2; reopen++) {
			if (reopen == 0)
				reload();
			else {
				UI.run(() -> page().hideView(view));
				showView();
			}
			assertEquals("[2.0.0, 1.10.0, 1.9.0, 1.0.0, 1.0.0]", cells("Build").toString());
			assertEquals("Version", UI.sync(() -> table().getSortColumn().getText()));
			assertEquals(SWT.DOWN, (int) UI.sync(() -> table().getSortDirection()));
			assertEquals(123, (int) UI.sync(() -> table().getColumn(0).getWidth()));
			assertArrayEquals(order, UI.sync(() -> table().getColumnOrder()));
		}
		// a repository column sorts present versions first
		final int repoB = column("Repo B");
		// Only acme 2.0.0 is in Repo B, so sorting by that column puts its check mark in the first
		// row.
		UI.run(() -> table().getColumn(repoB).notifyListeners(SWT.Selection, new Event()));
		assertEquals("\u2713", cells("Repo B").get(0));
	}

	@Test
	public void p4_contextMenuHidesAndShowsColumns() throws Exception {
		// a right click in the table opens the menu
		final boolean[] shown = { false };
		// Display.post takes screen coordinates, so the table centre is converted with toDisplay.
		final Point center = UI.sync(() -> {
			table().getMenu().addListener(SWT.Show, event -> shown[0] = true);
			table().forceFocus();
			return table().toDisplay(table().getSize().x / 2, table().getSize().y / 2);
		});
		// Real right-button events (button 3) are posted through the OS queue. The pauses let each
		// one be handled, and the menu's Show listener records that the menu opened.
		for (int type: new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Thread.sleep(300);
			UI.run(() -> {
				Event event = new Event();
				event.type = type;
				event.x = center.x;
				event.y = center.y;
				event.button = 3;
				UI.display().post(event);
			});
		}
		assertTrue(UI.waitFor(() -> shown[0]));
		UI.run(() -> table().getMenu().setVisible(false));
		// Null when no menu item is titled Vendor; the next assertion would then fail with a
		// NullPointerException.
		final MenuItem vendor = UI.sync(() -> {
			for (MenuItem item: table().getMenu().getItems())
				if (item.getText().equals("Vendor"))
					return item;
			return null;
		});
		// The Vendor column starts hidden.
		assertFalse(UI.sync(() -> vendor.getSelection()));
		toggle(vendor, true);
		assertTrue(UI.sync(() -> table().getColumn(column("Vendor")).getWidth() > 0));
		// The provider name written by pkg appears in the Vendor column, so every row matches
		// while that column shows.
		search("Acme Inc", 'c');
		assertEquals(" 5/5", label("itemCount"));
		toggle(vendor, false);
		// A hidden column has width 0.
		assertEquals(0, (int) UI.sync(() -> table().getColumn(column("Vendor")).getWidth()));
		// a hidden column's values are not matched
		assertEquals(" 0/5", label("itemCount"));
		// Clears the filter so the next tests see all rows.
		search("", SWT.ESC);
	}

	static void toggle(MenuItem item, boolean selected) {
		UI.run(() -> {
			// MenuItem.setSelection sends no event either, hence the explicit Selection notify.
			item.setSelection(selected);
			item.notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	public void p5_copyPutsVisibleColumnsOfSelectedRowsOnClipboard() throws Exception {
		// Leaves only the Tool row.
		search("^Tool$", 'l');
		// With no selection, Copy takes every shown row: a quoted, tab-separated header line and
		// then the Tool line. In that line Installed is empty, Repo A has a mark and Repo B is
		// empty.
		UI.run(() -> table().deselectAll());
		click("copy");
		String all = clipboard();
		assertTrue(all, all.startsWith("\"Name\"\t\"Version\"\t"));
		// the Linux spacer adds no field
		assertTrue(all, all.endsWith("\n\"Tool\"\t\"1.0.0\"\t\"\"\t\"\u2713\"\t\"\""));
		search("", SWT.ESC);
		// Ctrl+C through a KeyUp copies only the selected row, so the header plus one line make
		// two lines.
		UI.run(() -> table().select(0));
		UI.run(() -> {
			Event event = new Event();
			event.stateMask = SWT.CTRL;
			event.keyCode = 'c';
			table().notifyListeners(SWT.KeyUp, event);
		});
		assertEquals(2, clipboard().split("\n").length);
	}

	static String clipboard() {
		return UI.sync(() -> {
			// The clipboard is made on the display thread and disposed once read.
			Clipboard clipboard = new Clipboard(UI.display());
			String text = (String) clipboard.getContents(TextTransfer.getInstance());
			clipboard.dispose();
			return text;
		});
	}

	/**
	 * Double-clicks the cell of a package version in a repository's column, without waiting for
	 * the dialogs it opens.
	 */
	static void doubleClick(String shortname, String version, String repo) throws Exception {
		// repo may be the spacer column titled " ", as in p6.
		int column = column(repo);
		List<String> shortnames = cells("Shortname"), versions = cells("Build");
		for (int i = 0; i < shortnames.size(); i++)
			if (shortnames.get(i).equals(shortname) && versions.get(i).equals(version)) {
				final int row = i;
				// Runs asynchronously so a modal dialog opened by the double click does not block
				// the test thread. The event goes to the cell's centre so the view can map its x
				// and y to the column.
				UI.display().asyncExec(() -> {
					Rectangle bounds = table().getItem(row).getBounds(column);
					Event event = new Event();
					event.x = bounds.x + bounds.width / 2;
					event.y = bounds.y + bounds.height / 2;
					table().notifyListeners(SWT.MouseDoubleClick, event);
				});
			}
		// An empty task queued after the double click; it returns once the click has been
		// dispatched, because a dialog's event loop still runs queued tasks.
		UI.sync(() -> true);
	}

	@Test
	public void p6_marksAskForMissingDependenciesAndCancelUndoesThem() throws Exception {
		// the Linux spacer right of the last repository takes no mark
		doubleClick("acme", "1.9.0", " ");
		// Both the spacer cell and the pending label stay unchanged.
		assertEquals("", cell("acme", "1.9.0", " "));
		assertEquals(" Double-click in cells to add or delete plugins ", label("pendingLabel"));

		// suite needs tool, which needs base
		pkg(repoA, "suite", "1.0.0", "Suite", "id=SUITE\ndependencies=TOOL");
		reload();
		doubleClick("suite", "1.0.0", "Repo B");
		Shell question = UI.shell("Missing dependencies");
		assertNotNull(question);
		UI.press(question, "Yes");
		// Yes marks suite, tool and base for adding to Repo B, so 3 changes, each shown with a
		// plus mark.
		assertTrue(UI.waitFor(() -> label("pendingLabel").equals(" 3 unsaved changes")));
		assertEquals("|\u2713|\u271A", row("tool", "1.0.0"));
		assertEquals("|\u2713|\u271A", row("base", "1.0.0"));
		// A double click on a present cell marks it for removal, shown with a cross.
		doubleClick("acme", "2.0.0", "Repo B");
		assertEquals("|\u2713|\u2716", row("acme", "2.0.0"));
		// A dirty view is saved by the workbench's own Save, which p7 relies on.
		assertTrue(UI.sync(() -> view.isDirty()));

		click("cancel");
		assertEquals(" Double-click in cells to add or delete plugins ", label("pendingLabel"));
		assertEquals("|\u2713|", row("tool", "1.0.0"));
		assertEquals("|\u2713|\u2713", row("acme", "2.0.0"));
		assertFalse(UI.sync(() -> view.isDirty()));
		List<IDMPackageVersion> all = get("allPackages");
		// Iterates over a copy, so the loop is not disturbed if the removal changes the view's
		// list. Removing suite from Repo A keeps later counts at five plus what those tests add.
		for (IDMPackageVersion pkg: new ArrayList<IDMPackageVersion>(all))
			if (pkg.getShortname().equals("suite"))
				RepoTools.removePkgVersionFromRepo(pkg, pkg.getRepos().get(0));
		reload();
	}

	@Test
	public void p7_saveCopiesRemovesInstallsAndUninstalls() throws Exception {
		// Copies acme 1.10.0 from Repo A into Repo B and marks Repo B's 2.0.0 for removal.
		doubleClick("acme", "1.10.0", "Repo B");
		doubleClick("acme", "2.0.0", "Repo B");
		// a refresh (here by the filter text) keeps the remove mark for Save
		search("", SWT.ESC);
		assertEquals("|\u2713|\u2716", row("acme", "2.0.0"));
		click("save");
		assertTrue(new File(repoB, "features/acme.feature_1.10.0.jar").isFile());
		assertTrue(new File(repoB, "plugins/acme_1.10.0.jar").isFile());
		assertFalse(new File(repoB, "features/acme.feature_2.0.0.jar").exists());
		assertFalse(new File(repoB, "plugins/acme_2.0.0.jar").exists());
		String site = new String(Files.readAllBytes(new File(repoB, "site.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(site, site.contains("url=\"features/acme.feature_1.10.0.jar\""));
		assertFalse(site, site.contains("acme.feature_2.0.0.jar"));
		assertEquals("|\u2713|\u2713", row("acme", "1.10.0"));
		assertEquals("|\u2713|", row("acme", "2.0.0"));

		// Installed packages land under the platform's install folder: the feature unpacked as a
		// folder, the plugin as a JAR.
		File install = new File(Platform.getInstallLocation().getURL().getPath());
		doubleClick("base", "1.0.0", IDMPackageRepo.INSTALLED);
		// Runs asynchronously because this Save opens a modal question that would block the test
		// thread.
		UI.display().asyncExec(() -> click("save"));
		Shell restart = UI.shell("Packages installed");
		assertNotNull(restart);
		UI.press(restart, "No");
		assertTrue(new File(install, "features/base.feature_1.0.0/feature.xml").isFile());
		assertTrue(new File(install, "plugins/base_1.0.0.jar").isFile());
		// Reloads so the Installed column shows base.
		reload();
		assertEquals("\u2713|\u2713|", row("base", "1.0.0"));

		// the workbench's Save does the same while the view is dirty
		doubleClick("base", "1.0.0", IDMPackageRepo.INSTALLED);
		// saveAllEditors(false) saves without asking, and the dirty view's save uninstalls base.
		UI.run(() -> page().saveAllEditors(false));
		assertFalse(new File(install, "features/base.feature_1.0.0").exists());
		assertFalse(new File(install, "plugins/base_1.0.0.jar").exists());
		assertEquals("|\u2713|", row("base", "1.0.0"));
	}

	@Test
	public void p7_siteXmlIsSortedByUrl() throws Exception {
		// This test runs after p7_saveCopies, so Repo B already holds acme 1.10.0. After this save
		// it lists 1.10.0, 1.9.0 and base.
		doubleClick("acme", "1.9.0", "Repo B");
		doubleClick("base", "1.0.0", "Repo B");
		// a version whose plugin JAR is missing from its repo is not added
		File plugin = new File(repoA, "plugins/tool_1.0.0.jar"), hidden = new File(repoA, "tool_1.0.0.hidden");
		assertTrue(plugin.renameTo(hidden));
		doubleClick("tool", "1.0.0", "Repo B");
		click("save");
		hidden.renameTo(plugin);
		String site = new String(Files.readAllBytes(new File(repoB, "site.xml").toPath()), StandardCharsets.UTF_8);
		assertFalse(site, site.contains("tool.feature"));
		assertFalse(new File(repoB, "features/tool.feature_1.0.0.jar").exists());
		// The URLs sort as text, so "acme.feature_1.10.0" comes before "acme.feature_1.9.0"
		// because the character 1 sorts before 9. indexOf gives -1 when a URL is missing, which
		// the check acme110 > 0 catches.
		int acme19 = site.indexOf("features/acme.feature_1.9.0.jar"), acme110 = site.indexOf("features/acme.feature_1.10.0.jar"),
				base = site.indexOf("features/base.feature_1.0.0.jar");
		assertTrue(site, acme110 > 0 && acme110 < acme19 && acme19 < base);
		// saving again and again adds no blank lines
		assertFalse(site, site.matches("(?s).*\n[ \t]*\n.*"));
	}

	@Test
	public void p8_newRepositoryGetsItsColumnAndPackages() throws Exception {
		File repoC = Files.createTempDirectory("repo").toFile();
		assertTrue(RepoTools.initializeNewRepo(repoC.getPath()));
		// Checks the layout that initializeNewRepo creates.
		for (String part: new String[] { "site.xml", "features", "plugins", "deprecations/deprecated.properties" })
			assertTrue(part, new File(repoC, part).exists());
		pkg(repoC, "acme", "3.0.0", "Acme LDAP Driver", "id=ACME");
		// as RepoTools.addLocalRepoToDesigner writes it, on the display thread
		String json = designer.get("Content Updates URL JSON", "");
		// The stored JSON ends with "}", so the new entry is inserted just before that brace.
		UI.run(() -> designer.put("Content Updates URL JSON", json.replaceFirst("\\}$", ",\"Repo C\":[\"" + url(repoC) + "\",true]}")));
		// The view picks up the preference change by itself. This waits for the new column and for
		// loading to finish.
		assertTrue(UI.waitFor(() -> column("Repo C") > 0 && ((Button) get("copy")).isEnabled()));
		assertEquals("\u2713", cell("acme", "3.0.0", "Repo C"));
		assertEquals("", cell("acme", "2.0.0", "Repo C"));
		// Six rows: the five from before plus acme 3.0.0. acme 2.0.0 is not in Repo C, so its cell
		// is empty.
		assertEquals(" 6/6", label("itemCount"));
	}

	@Test
	public void p9_watcherReloadsOrNotifiesOnFeatureChanges() throws Exception {
		prefs.putBoolean("AutoRefresh", true);
		try {
			// Gives the watcher time to start before files change.
			Thread.sleep(1000);
			File plugin = new File(repoA, "plugins/extra_1.0.0.jar");
			jar(plugin, "package.properties", "id=EXTRA");
			jar(new File(repoA, "features/extra.feature_1.0.0.jar"), "feature.xml", "<feature id=\"extra.feature\" version=\"1.0.0\" label=\"Extra\"/>");
			// Seven rows: six plus extra, reloaded without a click.
			assertTrue(UI.waitFor(() -> label("itemCount").endsWith("/7") && ((Button) get("copy")).isEnabled()));
			assertEquals("|\u2713|", row("extra", "1.0.0"));

			// In notify mode a feature change opens a message titled Parcel Service instead of
			// reloading.
			prefs.put("AutoRefreshAction", "notify");
			Thread.sleep(1000);
			new File(repoA, "features/extra.feature_1.0.0.jar").delete();
			Shell notice = UI.shell("Parcel Service");
			assertNotNull(notice);
			UI.press(notice, "OK");
		} finally {
			// Restores the setup values for any later test.
			prefs.put("AutoRefreshAction", "reload");
			prefs.putBoolean("AutoRefresh", false);
		}
	}

	@Test
	public void p12_aboutButtonOpensTheAboutWindow() throws Exception {
		// The About control is found among the table's siblings by its tooltip, and clicked
		// asynchronously because the window it opens is waited for below.
		UI.display().asyncExec(() -> {
			Event event = new Event();
			event.button = 1;
			for (Control control: table().getParent().getChildren())
				if ("About Parcel Service".equals(control.getToolTipText()))
					control.notifyListeners(SWT.MouseDown, event);
		});
		Shell about = UI.shell("About Parcel Service");
		assertNotNull(about);
		UI.press(about, "  Close  ");
		// Close must actually dispose the window.
		assertTrue(UI.waitFor(() -> about.isDisposed()));
	}
}
