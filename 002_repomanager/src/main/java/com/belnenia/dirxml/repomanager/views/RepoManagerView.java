/*
 * Shows every package version found in the configured repositories as a table row, with one column
 * per repository marking membership, and lets the user stage additions and removals by
 * double-clicking cells before applying them with Save. createPartControl builds the widgets,
 * listeners and fixed columns, while loadTableContents runs a background job that reads repos and
 * packages and then, on the UI thread, rebuilds the repository columns, restores layout and sort,
 * and re-enables the controls. A second background job watches local repository folders and,
 * depending on preferences and pending edits, either reloads the table or posts a notice. The
 * count in unsavedEdits drives the Save and Cancel buttons, the workbench dirty flag and whether
 * an automatic reload may run. Column widths, order, sort and filter settings live in instance
 * preferences, written by the controls and flushed when the table is disposed.
 */
package com.belnenia.dirxml.repomanager.views;

import com.belnenia.dirxml.repomanager.Activator;
import com.belnenia.dirxml.repomanager.model.IDMPackageRepo;
import com.belnenia.dirxml.repomanager.model.IDMPackageVersion;
import com.belnenia.dirxml.repomanager.model.IDMPkgRepoDataProvider;
import com.belnenia.dirxml.repomanager.model.IDMPkgVersionDataProvider;

import java.io.File;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Implementing ISaveablePart2 lets the workbench treat staged cell edits as unsaved state: isDirty
 * follows unsavedEdits and doSave applies them through saveEdits.
 */
public class RepoManagerView extends ViewPart implements ISaveablePart2 {

	public static final String ID = "com.belnenia.dirxml.repomanager.views.RepoManagerView";	
	private static final String nl = System.getProperty("line.separator");
	/**
	 * Each flag is decided once from the os.name prefix. isLinux adds a trailing spacer column,
	 * isMac changes tooltip padding, key-release redraw and the marker symbols, and isWindows
	 * selects a shorter tab separator for dependency lists.
	 */
	private static final boolean isLinux   = ( System.getProperty("os.name").startsWith("Lin") );
	private static final boolean isWindows = ( System.getProperty("os.name").startsWith("Win") );
	private static final boolean isMac     = ( System.getProperty("os.name").startsWith("Mac") );
	/**
	 * Created without a device and shared by all instances; labels switch to grey while a load
	 * runs and back to black when the controls are re-enabled.
	 */
	private static final Color black = new Color(null, new RGB(0,0,0));
	private static final Color grey  = new Color(null, new RGB(96,96,96));
	private TableViewer viewer;
	private Label itemCount;
	private Label maxAgeIndexLabelAfter;
	private Label searchLabel;
	private Text searchText;
	private Text maxAgeIndexText;
	private Button maxAgeFilter;
	private Label searchInLabel;
	private Button searchInNames;
	private Button searchInMetadata;
	private Button searchInRepos;
	private Button searchInDescriptions;
	private Button copy;
	private Button cancel;
	private Button save;
	private Button add;
	private Button reload;
	/**
	 * Also handed to the package data provider during each load, besides showing the pending-edit
	 * count or the double-click hint.
	 */
	public Label pendingLabel;
	private Menu headerContextMenu;
	private MenuManager tableContextMenu;
	private static final String PLUS_ASCII  = "+";
	private static final String MINUS_ASCII = "-";
	private static final String CHECK_ASCII = "*";
	private static final String HEAVY_PLUS_UTF = "\u2795";
	private static final String HEAVY_CROSS_UTF = "\u274C";
	private static final String CHECK_MARK_UTF = "\u2713";
	private static final String HEAVY_MULTIPLICATION_UTF = "\u2716";
	private static final String HEAVY_GREEK_CROSS_UTF = "\u271A";
	/**
	 * The text of a repo cell doubles as its edit state, so the double-click, Cancel and Save
	 * handlers compare item text against these three strings. They start as ASCII and
	 * createPartControl replaces them before any repository column is labelled, so the values must
	 * stay distinct.
	 */
	private String EXISTS = CHECK_ASCII;
	private String ADD    = PLUS_ASCII;
	private String REMOVE = MINUS_ASCII;
	/**
	 * Holds an extra tab on Mac, inserted into the Vendor, Requires and Optional tooltip lines so
	 * they line up with the other fields.
	 */
	private String toolTipPadding = "";
	/**
	 * Model indexes of the fixed columns. Rows are matched back to their package through
	 * item.getText(colShortname) and item.getText(colBuild), so these must agree with the creation
	 * order in createTableColumns.
	 */
	private static int colName=0, colShortname=1, colVendor=2, colType=3, colID=4, colVersion=5, colBuild=6, colDate=7, colCompatibility=8;
	/**
	 * Index of the first repository column, set once the fixed columns exist; every column from
	 * here on is a repository, except the blank-titled spacer that Linux appends last.
	 */
	private int colFirstRepo;
	/**
	 * Goes up by one for each staged add or remove and down for each undo, cancel or saved change.
	 * Above zero it marks the view dirty and suppresses automatic reloads.
	 */
	private int unsavedEdits = 0;
	/**
	 * Set when Save adds a package to the INSTALLED repository; the Save button then offers a
	 * workbench restart.
	 */
	private boolean restartRequired = false;
	/**
	 * Set by the folder watcher or the repo-definition listener when data changed outside the
	 * view; loadTableContents clears it.
	 */
	private boolean reloadRequired = false;
	/**
	 * Keeps the folder watcher from queueing another notice while one is still open.
	 */
	private boolean reloadPopupVisible = false;
	/**
	 * Boxed and unboxed by startWatchService, so it must be read from preferences in
	 * createPartControl before the first load starts the watcher.
	 */
	private Boolean autoRefresh;
	/**
	 * Either "notify" or "reload"; reload runs only while unsavedEdits is zero, otherwise a notice
	 * is shown instead.
	 */
	private String autoRefreshAction;
	final IDMPkgRepoDataProvider repoDataProvider = new IDMPkgRepoDataProvider();
	final IDMPkgVersionDataProvider pkgVersionDataProvider  = new IDMPkgVersionDataProvider();
	/**
	 * Titles of hidden columns, parsed from width-zero preference entries, changed by the header
	 * menu and passed to the view filter.
	 */
	ArrayList<String> hiddenColumns = new ArrayList<String>();
	/**
	 * Saved widths of the visible columns by title, applied after each load.
	 */
	Map<String,Integer> columnWidths = new HashMap<String,Integer>();
	/**
	 * Column order from preferences or from the previous load; restoreTableSettings applies it
	 * only when its length equals the current column count.
	 */
	int[] columnOrder = null;
	/**
	 * Null only before the first load, which then reads the saved sort; later loads capture the
	 * table's current sort column instead.
	 */
	String sortColumn = null;
	int sortDirection = SWT.NONE;
	/**
	 * Replaced on each load. newRepos is filled by the repo-definition listener just before a
	 * "new-repos" load, and allPackages is both the viewer input and the list searched by
	 * getPackageVersion.
	 */
	List<IDMPackageRepo> allRepos = new ArrayList<IDMPackageRepo>();
	List<IDMPackageRepo> newRepos = new ArrayList<IDMPackageRepo>();
	List<IDMPackageVersion> allPackages = new ArrayList<IDMPackageVersion>();
	/**
	 * One filter instance serves the whole view; the array form exists because setFilters takes an
	 * array.
	 */
	final PackageVersionFilter viewFilter = new PackageVersionFilter();
	PackageVersionFilter[] viewFilters = {viewFilter};
	/**
	 * Written by the filter controls as they change and by the table's dispose listener, which is
	 * the only place that flushes the node.
	 */
	Preferences prefs = InstanceScope.INSTANCE.getNode("com.belnenia.dirxml.repomanager");
	/**
	 * Registered outside the view in createPartControl, so dispose removes them again.
	 */
	final ScopedPreferenceStore idmPrefStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.novell.idm");
	/**
	 * Its listener reacts to AutoRefresh and AutoRefreshAction changes.
	 */
	final ScopedPreferenceStore repoManagerPrefStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.belnenia.dirxml.repomanager");
	IPropertyChangeListener repoDefinitionListener, prefChangeListener;
	Listener updateShortcut;
	IPartListener partListener;
	/**
	 * Doubles as the "load running" test: a load is started only when this is null or has a
	 * result.
	 */
	Job loadReposAndPackages = null;
	Job watchExternalRepoChanges = null;
	/**
	 * Static, so all instances share one tracker; each constructor opens it and dispose closes it.
	 */
	public static final ServiceTracker proxyTracker = new ServiceTracker(Platform.getBundle("com.belnenia.dirxml.repomanager").getBundleContext(), IProxyService.class.getName(), null);


	public RepoManagerView() {
		proxyTracker.open();
	}

	/**
	 * Stops the watcher, cancels any running load, removes the shortcut filter, preference and part
	 * listeners, then closes the proxy tracker opened in the constructor.
	 */
	public void dispose() {
		Tracer.trace("Calling RepoManagerView.dispose()");
		// Cancelling the watcher job closes its WatchService, which ends the blocking take() with
		// ClosedWatchServiceException so the job thread can return.
		stopWatchService();
		if (loadReposAndPackages != null)
			loadReposAndPackages.cancel();
		// The shortcut filter is registered on the Display, which outlives this view, so it has to
		// be removed here.
		Display.getDefault().removeFilter(SWT.KeyUp, updateShortcut);
		idmPrefStore.removePropertyChangeListener(repoDefinitionListener);
		repoManagerPrefStore.removePropertyChangeListener(prefChangeListener);
		getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
		proxyTracker.close();
	}

	public void loadTableContents() {
		loadTableContents("full");
	}

	/**
	 * Modes: "full" (the default) and "changed-repos" rebuild all repository columns and reread
	 * every repo's packages; "refresh" takes the provider's current package list; "new-repos"
	 * keeps the existing repository columns and appends only those in newRepos.
	 */
	public void loadTableContents(final String mode) {
		Tracer.trace("Calling RepoManagerView.loadTableContents(\""+mode+"\")");

		reloadRequired = false;
		// getResult stays null while the job runs, so a call made during a load is skipped and
		// only traced.
		if (loadReposAndPackages == null || loadReposAndPackages.getResult() != null) {
			Tracer.trace(2, "Job not running, scheduling...");
			final Table table = viewer.getTable();
			table.clearAll();
			itemCount.setText("");
			// The first load restores the saved sort; later loads keep this session's sort, widths
			// and column order, which are reapplied once the new columns exist.
			if (sortColumn == null) {
				sortColumn    = prefs.get("SortColumn", "");
				sortDirection = prefs.getInt("SortDirection", SWT.NONE);
			}
			else {
				sortColumn = "";
				if (table.getSortColumn() != null)
					sortColumn = table.getSortColumn().getText();
				sortDirection = table.getSortDirection();
				// widths and order of this session are restored after the load as well
				for (TableColumn tc: table.getColumns())
					if (tc.getWidth() > 0)
						columnWidths.put(tc.getText(), tc.getWidth());
				columnOrder = table.getColumnOrder();
			}

			if (! mode.equals("new-repos")) {
				// dispose of all repo columns
				for (int i=table.getColumnCount()-1; i>=colFirstRepo; i--) {
					TableColumn tc = table.getColumn(i);
					tc.dispose();
				}
			}
			// on Linux, remove the trailing spacer column before new repo columns are appended
			else if (isLinux) {
				TableColumn tc = table.getColumn(table.getColumnCount()-1);
				tc.dispose();
			}
			// Header menu items are rebuilt after the load from the new column set.
			for (MenuItem mi: headerContextMenu.getItems())
				mi.dispose();

			// disable and grey out all controls
			searchText.setEnabled(false);
			maxAgeFilter.setEnabled(false);
			maxAgeIndexText.setEnabled(false);
			searchLabel.setForeground(grey);
			searchInLabel.setForeground(grey);
			searchInNames.setEnabled(false);
			searchInDescriptions.setEnabled(false);
			searchInMetadata.setEnabled(false);
			searchInRepos.setEnabled(false);
			maxAgeIndexLabelAfter.setForeground(grey);
			copy.setEnabled(false);
			add.setEnabled(false);
			reload.setEnabled(false);
			viewer.getTable().setEnabled(false);

			//instantiate asynchronous job for thread
			loadReposAndPackages = new Job("Loading Package Repositories...") {
				protected IStatus run(IProgressMonitor monitor) {
					Tracer.trace(3, "Mode: "+mode);
					// The watcher is stopped before reading and restarted at the end of run over
					// the freshly loaded allRepos.
					stopWatchService();
					allRepos = repoDataProvider.loadAllRepos();
					// In "refresh" mode the provider's package list is taken as it stands, after
					// the watcher's own removePkgVersion and addPkgVersionFromJar calls; the other
					// modes reread versions from the repos.
					if (mode.equals("refresh"))
						allPackages = pkgVersionDataProvider.getPackages();
					else if (mode.equals("new-repos"))
						allPackages = pkgVersionDataProvider.addAllPkgVersionsOfRepos(newRepos,monitor,pendingLabel);
					else
						allPackages = pkgVersionDataProvider.setAllPkgVersionsOfRepos(allRepos,monitor,pendingLabel);

					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// The view may have been closed while the job ran, so the UI update is
							// dropped if the table control is gone.
							if (viewer != null && !viewer.getControl().isDisposed()) {
								if (mode.equals("new-repos"))
									createTableColumns(viewer,newRepos,false,true);
								else
									createTableColumns(viewer,allRepos,false,true);
								// after the columns, so that every cell of the new repo columns
								// gets its label
								viewer.setInput(allPackages);
								// Comes after setInput so that pack measures the loaded content.
								restoreTableSettings(viewer.getTable());
					
								// Must follow restoreTableSettings, because each menu item takes
								// its checked state from the column's resizable flag set there.
								for (TableColumn tc: table.getColumns())
									createMenuItem(headerContextMenu, tc);
						  		
								// update pending status and enable all controls
								updatePendingStatus();
								viewer.getTable().setEnabled(true);
								copy.setEnabled(true);
								searchText.setEnabled(true);
								searchLabel.setForeground(black);
								searchInLabel.setForeground(black);
								searchInNames.setEnabled(true);
								searchInDescriptions.setEnabled(true);
								searchInMetadata.setEnabled(true);
								searchInRepos.setEnabled(true);
								maxAgeIndexLabelAfter.setForeground(black);
								maxAgeFilter.setEnabled(true);
								// The age-index field is usable only while its checkbox is ticked.
								maxAgeIndexText.setEnabled(maxAgeFilter.getSelection());

								// try to restore sort column and direction
								for (TableColumn tc: table.getColumns()) {
									if (tc.getText().equals(sortColumn)) {
										table.setSortColumn(tc);
										table.setSortDirection(sortDirection);
										((ColumnSorter) tc.getData(ColumnSorter.class.getName())).setSortDirection(sortDirection);
									}
								}
							}
						}
					});
					// Runs on the job thread, possibly before the UI update above has executed; it
					// reads allRepos, which is already replaced.
					startWatchService();

					return Status.OK_STATUS;
				}

				protected void canceling() {
					Tracer.trace(2, "Job running, cancelling...");
					this.done(Status.CANCEL_STATUS);
				}
			};

			//submit instantiated job to Jobs API
			loadReposAndPackages.setUser(true);
			loadReposAndPackages.schedule();
		}
		else
			Tracer.trace(2, "Job already running, skipping...");
	}



	//Watch the repo folders for changes made outside this view
	private void startWatchService() {
		Tracer.trace("Calling RepoManagerView.startWatchService()");
		
		if (autoRefresh && (watchExternalRepoChanges == null || watchExternalRepoChanges.getState() == Job.NONE)) {
			//instantiate asynchronous job for thread
			watchExternalRepoChanges = new Job("Parcel Service Monitor") {
				// Created in run and closed in canceling; closing it is what ends the loop below.
				WatchService watchService;
				protected IStatus run(IProgressMonitor monitor) {
					try {
						this.watchService = FileSystems.getDefault().newWatchService();
						// The INSTALLED repository folder is watched directly; other repositories
						// are watched through their features subfolder when it exists, and repos
						// without a local path are only traced.
						for (IDMPackageRepo repo: allRepos) {
							Path path = repo.getPath();
							if (path != null) {
								if (repo.getName().equals(IDMPackageRepo.INSTALLED)) {
									path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
									Tracer.trace("WatchService: Monitoring "+path.toString()+" for external changes.");
								}
								else {
									Path featuresFolder = Paths.get(path.toString()+File.separator+"features");
									if (featuresFolder.toFile().isDirectory()) {
										featuresFolder.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
										Tracer.trace("WatchService: Monitoring "+featuresFolder.toString()+" for external changes.");
									}
									else
										Tracer.trace("WatchService: Cannot monitor "+path.toString()+File.separator+"features for external changes.");
								}
							}
							else
								Tracer.trace("WatchService: Cannot monitor "+repo.getUrl()+" for external changes.");
						}
						// Ends only through an exception: a close from canceling surfaces as
						// ClosedWatchServiceException out of take().
						while (true) {
							WatchKey wk = watchService.take(); //blocks until a key is available
							try {
								Path path = (Path)wk.watchable();
								Tracer.trace(2, "WatchService: obtained key for "+path);
								for (WatchEvent<?> event: wk.pollEvents()) {
									Tracer.trace(2, "WatchService: "+path.toString()+File.separator+event.context()+" changed. ("+event.kind().toString()+")");
									// Relevant events are a modified site.xml, or a created or
									// deleted entry whose name contains ".feature_". Any of them
									// sets reloadRequired; only the feature entries also update
									// the provider.
									if ((event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && event.context().toString().equals("site.xml")) ||
									    ((event.kind() == StandardWatchEventKinds.ENTRY_CREATE || event.kind() == StandardWatchEventKinds.ENTRY_DELETE) && event.context().toString().contains(".feature_"))) {
										if (event.context().toString().contains(".feature_")) {
											// For an entry named "foo.feature_1.2.0.jar" the split
											// gives "foo" and "1.2.0.jar", and the replace leaves
											// version "1.2.0"; a name without the jar suffix keeps
											// its whole tail as the version.
											String[] feat = event.context().toString().split("\\.feature_");
											String shortname = feat[0];
											String version   = feat[1].replaceFirst("[.]jar$", "");
											for (IDMPackageRepo repo: allRepos)
												if (repo.getPath() != null && path.toString().startsWith(repo.getPath().toString())) {
													if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE)
														pkgVersionDataProvider.removePkgVersion(shortname, version, repo);
													if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
														File featureJarFile = new File(path.toString()+File.separator+event.context());
														pkgVersionDataProvider.addPkgVersionFromJar(featureJarFile, repo);
													}
												}
										}
										reloadRequired = true;
									}
								}
								if (reloadRequired) {
									// A notice is shown when the action is "notify" or edits are
									// pending; otherwise, with action "reload" and no edits, a
									// refresh load is scheduled.
									if ((autoRefreshAction.equals("notify") || unsavedEdits >= 1) && !reloadPopupVisible) {
										Display.getDefault().asyncExec(new Runnable() {
											public void run() {
												// Clears the flag when the notice is shown, so
												// further events for the same change only trigger
												// another notice after this one.
												reloadRequired = false;
												MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
													"Parcel Service",
													null,
													"Online Repos have been modified, reload table data if required.",
													MessageDialog.INFORMATION,
													new String[]{"OK"},
													0);
												// open blocks the UI thread until the dialog is
												// closed, so the flag is true for exactly as long as
												// the notice is up.
												reloadPopupVisible = true;
												dialog.open();
												reloadPopupVisible = false;
											}
										});
									}
									else if (autoRefreshAction.equals("reload") && unsavedEdits == 0) {
										// syncExec blocks this watcher thread until
										// loadTableContents has run on the UI thread; that call
										// only schedules the load job.
										Display.getDefault().syncExec(new Runnable() {
											public void run() {
												loadTableContents("refresh");
											}
										});
									}
								}
							}
							catch (Exception e) {
								// Errors while handling one key are caught so the watch loop keeps
								// running.
								e.printStackTrace();
							}
							finally {
								Tracer.trace(2, "WatchService: resetting key.");
								// A WatchKey that is not reset stops being signalled, so the reset
								// in finally keeps this folder watched even after a failure.
								wk.reset();
							}
						}
					}
					catch (ClosedWatchServiceException e) {
						Tracer.trace("WatchService: Cancelled.");
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					return Status.OK_STATUS;
				}

				// Closing the service wakes the thread blocked in take() so run can return.
				protected void canceling() {
					try {
						this.watchService.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					this.done(Status.CANCEL_STATUS);
				}
			};

			//submit instantiated job to Jobs API
			watchExternalRepoChanges.setSystem(true);
			watchExternalRepoChanges.schedule();
		}
	}

	private void stopWatchService() {
		// saveEdits calls this before writing to the repos and starts the watcher again
		// afterwards, so those writes happen while no folder is watched.
		Tracer.trace("Calling RepoManagerView.stopWatchService()");
		
		if (watchExternalRepoChanges != null)
			watchExternalRepoChanges.cancel();
	}



	//Sets up GUI elements
	public void createPartControl(Composite parent) {
		Tracer.trace("Calling RepoManagerView.createPartControl()");

		// The first load happens when a part in the window activates while allRepos is still
		// empty, and it repeats on later activations for as long as no repository was loaded.
		getSite().getWorkbenchWindow().getPartService().addPartListener(partListener = new IPartListener() {

			public void partActivated(IWorkbenchPart part) {
				Tracer.trace("Calling RepoManagerView.partActivated()");
				if (allRepos.size() == 0) {
					UpdateService.update(false);
					loadTableContents();
				}
			}
			public void partBroughtToTop(IWorkbenchPart part) {
				Tracer.trace("Calling RepoManagerView.partBroughtToTop()");
			}
			public void partClosed(IWorkbenchPart part) {
				Tracer.trace("Calling RepoManagerView.partClosed()");
			}
			public void partDeactivated(IWorkbenchPart part) {
				Tracer.trace("Calling RepoManagerView.partDeactivated()");
			}
			public void partOpened(IWorkbenchPart part) {
				Tracer.trace("Calling RepoManagerView.partOpened()");
			}
		});

		Tracer.trace("Calling RepoManagerView.createPartControl("+parent.toString()+")");

		// pick the UTF symbols depending on OS platform
		if (System.getProperty("os.name").startsWith("Windows 10") || System.getProperty("os.name").startsWith("Windows 8") || isMac) {
			EXISTS = CHECK_MARK_UTF;
			ADD    = HEAVY_PLUS_UTF;
			REMOVE = HEAVY_CROSS_UTF;
		}
		else {
			EXISTS = CHECK_MARK_UTF;
			ADD    = HEAVY_GREEK_CROSS_UTF;
			REMOVE = HEAVY_MULTIPLICATION_UTF;
		}

		//initialise preferences and property listeners
		autoRefresh = prefs.getBoolean("AutoRefresh",true);
		autoRefreshAction = prefs.get("AutoRefreshAction", "reload");
		// Each entry is "Title+width". Entries with width 0 mark hidden columns, the others give
		// the widths restored after loading; for example "Vendor+0;Name+250" hides Vendor. The
		// default hides every fixed column except Name and Version.
		List<String> columnWidth = Arrays.asList(prefs.get("ColumnWidth","Shortname+0;Vendor+0;Type+0;ID+0;Build+0;Date+0").split(";"));
		// "Name+250" matches the second pattern and stores width 250 under "Name"; "Vendor+0" adds
		// "Vendor" to hiddenColumns. Entries without a trailing "+digits" are ignored.
		for (String col: columnWidth)
			if (col.matches(".+[+]0$"))
				hiddenColumns.add(col.replaceFirst("[+]0$",""));
			else if (col.matches(".+[+][0-9]+$"))
				columnWidths.put(col.replaceFirst("[+][0-9]+$",""), Integer.valueOf(col.replaceFirst("^.*[+]","")));
		// Integer.parseInt throws on a non-numeric entry, so this value must be the semicolon list
		// that the dispose listener writes.
		List<String> positions = Arrays.asList(prefs.get("ColumnOrder","0;1;2;3").split(";"));
		columnOrder = new int[positions.size()];
		int i = 0;
		for (String pos: positions)
			columnOrder[i++] = Integer.parseInt(pos.trim());
		// Reacts only to the "Content Updates URL JSON" key of the other plugin's store and
		// compares a snapshot of allRepos with the repositories loaded afresh from the provider.
		idmPrefStore.addPropertyChangeListener(repoDefinitionListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				Tracer.trace(2, event.getProperty() + " changed to: " + event.getNewValue());
				if (event.getProperty().equals("Content Updates URL JSON")) {
					ArrayList<IDMPackageRepo> knownRepos = new ArrayList<IDMPackageRepo>(allRepos);
					if (! knownRepos.equals(repoDataProvider.loadAllRepos())) {
						reloadRequired = true;
						// With action "notify" or pending edits the user is only informed.
						// Otherwise, if allRepos is a strict superset of the snapshot, just the
						// added repos are loaded in "new-repos" mode; any other difference reloads
						// everything in "changed-repos" mode.
						if (autoRefreshAction.equals("notify") || unsavedEdits >= 1) {
							MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
								"Parcel Service",
								null,
								"Online Repo definitions have been modified, reload table data if required.",
								MessageDialog.INFORMATION,
								new String[]{"OK"},
								0);
							dialog.open();
						}
						else if (autoRefreshAction.equals("reload") && unsavedEdits == 0) {
							if (allRepos.containsAll(knownRepos) && !knownRepos.containsAll(allRepos)) {
								newRepos = new ArrayList<IDMPackageRepo>(allRepos);
								newRepos.removeAll(knownRepos);
								loadTableContents("new-repos");
							}
							else
								loadTableContents("changed-repos");
						}
					}
				}
			}
		});
		prefChangeListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				Tracer.trace(2, event.getProperty() + " changed to: " + event.getNewValue().toString());
				// The watcher is always stopped first, so turning AutoRefresh on never starts a
				// second job and turning it off leaves none running.
				if (event.getProperty().equals("AutoRefresh")) {
					autoRefresh = event.getNewValue().equals("true");
					stopWatchService();
						if (autoRefresh)
							startWatchService();
				}
				if (event.getProperty().equals("AutoRefreshAction"))
					autoRefreshAction = (String)event.getNewValue();
			}
		};
		repoManagerPrefStore.addPropertyChangeListener(prefChangeListener);

		// Top row laid out right to left: about at the right edge, then settings, reload, add and
		// copy, then the age filter and search checkboxes. The search field stretches between its
		// label at the left edge and the " by " label. The table fills the space between the
		// button row and the Save button.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 2;
		layout.marginWidth  = 2;
		layout.spacing 		= 2;
		parent.setLayout(layout);

		//About Button
		Button about = new Button(parent, SWT.FLAT);
		Image iconAbout = Activator.getImageDescriptor("icons/information.png").createImage();
		about.setImage(iconAbout);
		about.setToolTipText("About Parcel Service");
		about.setEnabled(true);
		FormData aboutFormData = new FormData();
		aboutFormData.top   = new FormAttachment(0);
		aboutFormData.right = new FormAttachment(100);
		about.setLayoutData(aboutFormData);

		//Settings Button
		Button settings = new Button(parent, SWT.FLAT);
		Image iconSettings = Activator.getImageDescriptor("icons/cog.png").createImage();
		settings.setImage(iconSettings);
		settings.setToolTipText("Open Preferences Dialog");
		settings.setEnabled(true);
		FormData settingsFormdata = new FormData();
		settingsFormdata.top   = new FormAttachment(about, 0, SWT.CENTER);
		settingsFormdata.right = new FormAttachment(about);
		settings.setLayoutData(settingsFormdata);

		//Reload Button
		reload = new Button(parent, SWT.FLAT);
		Image iconReload = Activator.getImageDescriptor("icons/table_refresh.png").createImage();
		reload.setImage(iconReload);
		reload.setToolTipText("Reload table data from repos");
		reload.setEnabled(true);
		FormData reloadFormData = new FormData();
		reloadFormData.top   = new FormAttachment(about, 0, SWT.CENTER);
		reloadFormData.right = new FormAttachment(settings);
		reload.setLayoutData(reloadFormData);

		//Add Button
		add = new Button(parent, SWT.FLAT);
		Image iconAdd = Activator.getImageDescriptor("icons/folder_add.png").createImage();
		add.setImage(iconAdd);
		add.setToolTipText("Add repository");
		add.setEnabled(true);
		FormData addFormData = new FormData();
		addFormData.top   = new FormAttachment(about, 0, SWT.CENTER);
		addFormData.right = new FormAttachment(reload);
		add.setLayoutData(addFormData);

		//Copy Button
		copy = new Button(parent, SWT.FLAT);
		Image iconCopy = Activator.getImageDescriptor("icons/table_copy.png").createImage();
		copy.setImage(iconCopy);
		copy.setToolTipText("Copy selection to clipboard");
		copy.setEnabled(true);
		FormData copyFormData = new FormData();
		copyFormData.top   = new FormAttachment(about, 0, SWT.CENTER);
		copyFormData.right = new FormAttachment(add);
		copy.setLayoutData(copyFormData);

		//maxAgeIndex label
		maxAgeIndexLabelAfter = new Label(parent, SWT.NONE);
		maxAgeIndexLabelAfter.setText("versions");
		FormData maxAgeIndexLabelAfterFormData = new FormData();
		maxAgeIndexLabelAfterFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		maxAgeIndexLabelAfterFormData.right = new FormAttachment(copy, -10);
		maxAgeIndexLabelAfter.setLayoutData(maxAgeIndexLabelAfterFormData);

		//maxAgeIndex value
		maxAgeIndexText = new Text(parent, SWT.SINGLE | SWT.CENTER);
		// Only digits get in: the verify listener strips anything else, so pasting "a1b2" inserts
		// "12".
		maxAgeIndexText.setText(prefs.get("MaxAgeIndex",""));
		FormData ageIndexFormData = new FormData();
		ageIndexFormData.top   = new FormAttachment(about, 0, SWT.CENTER);
		ageIndexFormData.right = new FormAttachment(maxAgeIndexLabelAfter);
		ageIndexFormData.width = 14;
		maxAgeIndexText.setLayoutData(ageIndexFormData);
		maxAgeIndexText.addVerifyListener(new VerifyListener() {
			public void verifyText(VerifyEvent e) {
				e.text = e.text.replaceAll("[^0-9]", "");
			}
		});
		// Every change reapplies the age filter, stores the value and updates the visible/total
		// count.
		maxAgeIndexText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				viewer.getTable().setRedraw(false);
				Text t = (Text)e.widget;
				t.selectAll();
				viewFilter.setMaxAgeIndex(t.getText());
				prefs.put("MaxAgeIndex", t.getText());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});
		// A left click selects the whole value so the next digit replaces it.
		maxAgeIndexText.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
					case 1:
						Text t = (Text)event.widget;
						t.selectAll();
						break;
				}
			}
		});

		//maxAgeIndex checkbox
		maxAgeFilter = new Button(parent, SWT.CHECK);
		maxAgeFilter.setText("&Only newest");
		maxAgeFilter.setSelection(prefs.getBoolean("FilterMaxAge",false));
		// Initial state from preferences: unticked means age index 0 and a disabled field.
		if (maxAgeFilter.getSelection()) {
			maxAgeIndexLabelAfter.setForeground(black);
			viewFilter.setMaxAgeIndex(maxAgeIndexText.getText());
		}
		else {
			maxAgeIndexLabelAfter.setForeground(grey);
			maxAgeIndexText.setEnabled(false);
			viewFilter.setMaxAgeIndex(0);
		}
		FormData maxAgeFilterFormData = new FormData();
		maxAgeFilterFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		maxAgeFilterFormData.right = new FormAttachment(maxAgeIndexText);
		maxAgeFilter.setLayoutData(maxAgeFilterFormData);
		// Toggling enables the field and applies its value, or disables it and resets the filter
		// to 0; the choice is stored as FilterMaxAge.
		maxAgeFilter.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				viewer.getTable().setRedraw(false);
				if (maxAgeFilter.getSelection()) {
					maxAgeIndexText.setEnabled(true);
					maxAgeIndexText.setFocus();
					maxAgeIndexText.selectAll();
					viewFilter.setMaxAgeIndex(maxAgeIndexText.getText());
				}
				else {
					maxAgeIndexText.setEnabled(false);
					viewFilter.setMaxAgeIndex(0);
				}
				prefs.putBoolean("FilterMaxAge",maxAgeFilter.getSelection());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});

		//Search repo names checkbox
		searchInRepos = new Button(parent, SWT.CHECK);
		searchInRepos.setText("&Repos");
		searchInRepos.setToolTipText("Match repositories containing a package");
		// Each of the four "by" checkboxes works the same way: its saved state (default true) goes
		// into the filter at startup, and a click updates the filter, stores the preference,
		// refreshes and recounts.
		searchInRepos.setSelection(prefs.getBoolean("searchInRepos",true));
		viewFilter.setSearchInRepos(searchInRepos.getSelection());
		FormData searchInReposFormData = new FormData();
		searchInReposFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchInReposFormData.right = new FormAttachment(maxAgeFilter, -10);
		searchInRepos.setLayoutData(searchInReposFormData);
		searchInRepos.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Redraw is switched off around the refresh so the table repaints once.
				viewer.getTable().setRedraw(false);
				viewFilter.setSearchInRepos(searchInRepos.getSelection());
				prefs.putBoolean("searchInRepos",searchInRepos.getSelection());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});

		//Search metadata checkbox
		searchInMetadata = new Button(parent, SWT.CHECK);
		searchInMetadata.setText("&Metadata");
		searchInMetadata.setToolTipText("Match package versions, types and IDs");
		searchInMetadata.setSelection(prefs.getBoolean("searchInMetadata",true));
		viewFilter.setSearchInMetadata(searchInMetadata.getSelection());
		FormData searchInMetadataFormData = new FormData();
		searchInMetadataFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchInMetadataFormData.right = new FormAttachment(searchInRepos);
		searchInMetadata.setLayoutData(searchInMetadataFormData);
		searchInMetadata.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				viewer.getTable().setRedraw(false);
				viewFilter.setSearchInMetadata(searchInMetadata.getSelection());
				prefs.putBoolean("searchInMetadata",searchInMetadata.getSelection());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});

		//Search descriptions checkbox
		searchInDescriptions = new Button(parent, SWT.CHECK);
		searchInDescriptions.setText("&Description");
		searchInDescriptions.setToolTipText("Match package descriptions");
		searchInDescriptions.setSelection(prefs.getBoolean("searchInDescriptions",true));
		viewFilter.setSearchInDescriptions(searchInDescriptions.getSelection());
		FormData searchInDescriptionsFormData = new FormData();
		searchInDescriptionsFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchInDescriptionsFormData.right = new FormAttachment(searchInMetadata);
		searchInDescriptions.setLayoutData(searchInDescriptionsFormData);
		searchInDescriptions.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				viewer.getTable().setRedraw(false);
				viewFilter.setSearchInDescriptions(searchInDescriptions.getSelection());
				prefs.putBoolean("searchInDescriptions",searchInDescriptions.getSelection());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});

		//Search names checkbox
		searchInNames = new Button(parent, SWT.CHECK);
		searchInNames.setText("&Names");
		searchInNames.setToolTipText("Match package names, shortnames and vendor names");
		searchInNames.setSelection(prefs.getBoolean("searchInNames",true));
		viewFilter.setSearchInNames(searchInNames.getSelection());
		FormData searchInNamesFormData = new FormData();
		searchInNamesFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchInNamesFormData.right = new FormAttachment(searchInDescriptions);
		searchInNames.setLayoutData(searchInNamesFormData);
		searchInNames.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				viewer.getTable().setRedraw(false);
				viewFilter.setSearchInNames(searchInNames.getSelection());
				prefs.putBoolean("searchInNames",searchInNames.getSelection());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				viewer.getTable().setRedraw(true);
			}
		});

		//Search in label
		searchInLabel = new Label(parent, SWT.NONE);
		searchInLabel.setText(" by ");
		FormData searchInLabelFormData = new FormData();
		searchInLabelFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchInLabelFormData.right = new FormAttachment(searchInNames);
		searchInLabel.setLayoutData(searchInLabelFormData);

		//Filter search label
		searchLabel = new Label(parent, SWT.NONE);
		searchLabel.setText(" &Filter: ");
		// Starts grey because the search controls stay disabled until the first load finishes.
		searchLabel.setForeground(grey);
		FormData searchLabelFormData = new FormData();
		searchLabelFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchLabelFormData.left = new FormAttachment(0);
		searchLabel.setLayoutData(searchLabelFormData);

		//Filter text field
		searchText = new Text(parent, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
		FormData searchFormData = new FormData();
		searchFormData.top = new FormAttachment(settings, 0, SWT.CENTER);
		searchFormData.left = new FormAttachment(searchLabel);
		searchFormData.right = new FormAttachment(searchInLabel);
		searchText.setLayoutData(searchFormData);
		searchText.setMessage("Enter a search string or regular expression");
		searchText.setText(prefs.get("SearchText",""));
		viewFilter.setSearchExpr(searchText.getText());
		// The filter is reapplied on every key release, so typing filters live. Escape clears the
		// text first, and the current text is stored as SearchText.
		searchText.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event e) {
				if (e.keyCode == SWT.ESC)
					searchText.setText("");
				searchText.redraw();
				// On Mac the redraw is not suspended before the refresh, though it is turned on
				// again afterwards.
				if (!isMac)
					viewer.getTable().setRedraw(false);
				viewFilter.setSearchExpr(searchText.getText());
				viewer.refresh();
				itemCount.setText(" "+getItemCount(viewer.getTable()));
				prefs.put("SearchText",searchText.getText());
				viewer.getTable().setRedraw(true);
			}
		});
		searchText.addSelectionListener(new SelectionAdapter() {
			// The cancel icon of a search field clears its text and fires a default selection with
			// detail ICON_CANCEL; the filter then follows the emptied text.
			public void widgetDefaultSelected(SelectionEvent e) {
				if (e.detail == SWT.ICON_CANCEL) {
					viewFilter.setSearchExpr(searchText.getText());
					viewer.refresh();
					itemCount.setText(" "+getItemCount(viewer.getTable()));
					prefs.put("SearchText",searchText.getText());
				}
			}
		});
		// When the platform dropped the ICON_CANCEL style, a cancel icon is painted by hand and
		// clicks on it are hit-tested below.
		if ((searchText.getStyle() & SWT.ICON_CANCEL) == 0) {
			searchText.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					if (searchText.getText().matches(".+")) {
						Rectangle clientArea = searchText.getClientArea();
						// The 16-pixel icon is centred vertically: a client area 24 high gives
						// margin (24-16)/2 = 4, and the icon is drawn at x = width-24+4.
						int margin = (clientArea.height-16)/2;
						// The image, and its disabled copy while the field is disabled, is created
						// and disposed within each paint.
						Image iconCancelSearch = Activator.getImageDescriptor("icons/cancel-search.png").createImage();
						Image icon = iconCancelSearch; 
						if (!searchText.isEnabled())
							icon = new Image(null, iconCancelSearch, SWT.IMAGE_DISABLE);
						e.gc.drawImage(icon, clientArea.width-clientArea.height+margin, margin);
						if (icon != iconCancelSearch)
							icon.dispose();
						iconCancelSearch.dispose();
					}
				}
			});
			searchText.addMouseListener(new MouseAdapter() {
				public void mouseDown(MouseEvent e) {
					if (searchText.getText().matches(".+")) {
						Rectangle clientArea = searchText.getClientArea();
						int margin = (clientArea.height-16)/2;
						Rectangle c = new Rectangle(clientArea.x+clientArea.width-margin-16, clientArea.y+margin, clientArea.x+clientArea.width-margin, clientArea.y+margin+16);
						Point pt = new Point(e.x, e.y);
						// A mouse down inside rectangle c clears the text, the filter and the
						// stored SearchText.
						if (c.contains(pt)) {
							searchText.setText("");
							viewFilter.setSearchExpr("");
							viewer.refresh();
							itemCount.setText(" "+getItemCount(viewer.getTable()));
							prefs.put("SearchText",searchText.getText());
						}
					}
				}
			});
		}

		//Save Button
		save = new Button(parent, SWT.PUSH);
		save.setText("  Save  ");
		// Save and Cancel start disabled; updatePendingStatus switches them with unsavedEdits.
		save.setEnabled(false);
		FormData saveFormData = new FormData();
		saveFormData.bottom = new FormAttachment(100);
		saveFormData.right = new FormAttachment(100);
		save.setLayoutData(saveFormData);

		//Cancel Button
		cancel = new Button(parent, SWT.PUSH);
		cancel.setText(" Cancel ");
		cancel.setEnabled(false);
		FormData cancelFormData = new FormData();
		cancelFormData.bottom = new FormAttachment(100);
		cancelFormData.right = new FormAttachment(save);
		cancel.setLayoutData(cancelFormData);

		//Item count label
		itemCount = new Label(parent, SWT.NONE);
		FormData countFormData = new FormData();
		countFormData.top    = new FormAttachment(cancel, 0, SWT.CENTER);
		countFormData.left   = new FormAttachment(0);
		countFormData.width = 100;
		itemCount.setLayoutData(countFormData);

		//Pending items counter label
		pendingLabel = new Label(parent, SWT.NONE);
		pendingLabel.setText(" Double-click in cells to add or delete plugins ");
		pendingLabel.setAlignment(SWT.CENTER);
		pendingLabel.setEnabled(true);
		FormData pendingFormData = new FormData();
		pendingFormData.top    = new FormAttachment(cancel, 0, SWT.CENTER);
		pendingFormData.left   = new FormAttachment(itemCount);
		pendingFormData.right  = new FormAttachment(cancel);
		pendingLabel.setLayoutData(pendingFormData);

		//Instantiate Viewer
		viewer = new TableViewer(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		FormData tableFormData = new FormData();
		tableFormData.top    = new FormAttachment(reload);
		tableFormData.bottom = new FormAttachment(save);
		tableFormData.left   = new FormAttachment(0);
		tableFormData.right  = new FormAttachment(100);
		viewer.getControl().setLayoutData(tableFormData);
		
		//Create table columns
		createTableColumns(viewer, allRepos, true, false);
		viewer.setContentProvider(new ArrayContentProvider());
		final Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.addListener(SWT.KeyUp, new Listener() {
			public void handleEvent(Event e) {
				// The state mask must equal CTRL or COMMAND exactly, so Ctrl+Shift+C does not
				// copy.
				if ((e.stateMask == SWT.COMMAND || e.stateMask == SWT.CTRL) && e.keyCode == 'c')
					copyTableToClipboard((Table)e.widget);
			}
		});
		//hidden shortcut CTRL+ALT+U runs the update service
		table.getDisplay().addFilter(SWT.KeyUp, updateShortcut = new Listener() {
			public void handleEvent(Event e) {
				if ((e.stateMask & SWT.ALT) != 0 && (e.stateMask & SWT.CTRL) != 0 && e.keyCode == 'u') {
					UpdateService.update(true);
				}
			}
		});
		ColumnViewerToolTipSupport.enableFor(viewer);
		
		//Context menu on table header
		headerContextMenu = new Menu(viewer.getTable());
		viewer.getTable().setMenu(headerContextMenu);
		// Any mouse press but the right one (which opens the menu) hides the header menu. A middle
		// click reopens it only inside the header band.
		table.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				if (event.button != 3)
					headerContextMenu.setVisible(false);
				switch (event.button) {
					case 2: //middle click on table header
						// The header band runs from the client area's top to that top plus the
						// header height; a point inside it reopens the menu.
						Point pt = table.getDisplay().map(null, table, new Point(event.x, event.y));
						Rectangle clientArea = table.getClientArea();
						if (clientArea.y <= pt.y && pt.y < (clientArea.y + table.getHeaderHeight()))
							headerContextMenu.setVisible(true);
				}
			}
		});

		//About button listener
		about.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					try {
						AboutViewer window = new AboutViewer();
						window.open(viewer.getControl().getDisplay());
						viewer.getControl().setFocus();
						} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		//Settings button listener
		settings.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(
						null,
						"com.belnenia.dirxml.repomanager.PreferencePage",
						null, null);
					pref.open();
				}
			}
		});
		
		//Reload button listener
		reload.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					Tracer.trace("Someone just clicked the Reload button");
					loadTableContents();
				}
			}
		});
		
		//Add button listener
		add.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click

					// Fixed column titles and repository titles are passed separately; on Linux
					// the spacer's blank title lands among the repository names.
					Set<String> columnNames = new HashSet<String>();
					Set<String> repoNames = new HashSet<String>();
					TableColumn col;
					for (int i=0; i<table.getColumnCount(); i++) {
						col = table.getColumn(i);
						if (i < colFirstRepo)
							columnNames.add(col.getText());
						else
							repoNames.add(col.getText());
					}

					RepoTools.addLocalRepoToDesigner(repoNames, columnNames);
					break;
				}
			}
		});
		
		//Copy button listener
		copy.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					copyTableToClipboard(table);
				}
			}
		});
		
		//Cancel button listener
		cancel.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					// Every pending marker in the table's repo cells is reversed: REMOVE back to
					// EXISTS, ADD back to empty, each lowering unsavedEdits and clearing the
					// matching pending entry on the package.
					for (TableItem item: table.getItems()) {
						for (int i = colFirstRepo; i < table.getColumnCount(); i++) {
							String reponame = table.getColumn(i).getText();
							IDMPackageVersion pkg = getPackageVersion(item.getText(colShortname), item.getText(colBuild));
							if (item.getText(i).equals(REMOVE)) {
								pkg.removePendingRemove(reponame);
								item.setText(i, EXISTS);
								unsavedEdits--;
							}
							else if (item.getText(i).equals(ADD)) {
								pkg.removePendingAdd(reponame);
								item.setText(i, "");
								unsavedEdits--;
							}
						}
					}
					// A reload postponed because edits were pending runs now when the action is
					// "reload".
					if (autoRefreshAction.equals("reload") && reloadRequired)
						loadTableContents();
					updatePendingStatus();
					viewFilter.setSearchExpr(searchText.getText());
					viewer.refresh();
					itemCount.setText(" "+getItemCount(viewer.getTable()));
				}
			}
		});
		
		//Save button listener
		save.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				switch (event.button) {
				case 1: //left click
					saveEdits(table);
					// Only adds to the INSTALLED repository set restartRequired; "Yes" (index 0)
					// restarts the workbench, any other answer clears the flag.
					if (restartRequired) {
						MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(),
							"Packages installed",
							null,
							"Packages have been installed but only become accessible to your projects once Designer has been restarted. Restart Designer now?",
							MessageDialog.WARNING,
							new String[]{"Yes", "No"},
							0);
						int result = dialog.open();
						if (result == 0) {
							Tracer.trace(2, "Restarting Designer...");
							PlatformUI.getWorkbench().restart();
					   }
						else
							restartRequired = false;
					}
				}
			}
		});
		
		//double-click in a repo cell toggles a pending add or remove
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDoubleClick , new Listener() {
			public void handleEvent(Event event) {
				
				// Rows are scanned from the top visible one; each repository cell is tested
				// against the click, and the scan stops at the first row none of whose repository
				// cells intersects the client area.
				Rectangle clientArea = table.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = table.getTopIndex();
				while(index < table.getItemCount()) {
					boolean visible = false;
					TableItem item = table.getItem(index);
					for (int i = colFirstRepo; i < table.getColumnCount(); i++) {
						Rectangle bounds = item.getBounds(i);
						if (bounds.contains(pt) && !isSpacer(table.getColumn(i))) {
							Tracer.trace(item.getText(colName)+": "+i+": "+item.getText(i));
							String reponame = table.getColumn(i).getText();
							IDMPackageVersion pkg = getPackageVersion(item.getText(colShortname), item.getText(colBuild));
							// Cell transitions: EXISTS becomes REMOVE and ADD-less empty becomes
							// ADD, each adding one edit; REMOVE becomes EXISTS and ADD becomes
							// empty, each removing one.
							if (item.getText(i).equals(EXISTS)) {
								item.setText(i, REMOVE);
								pkg.addPendingRemove(reponame);
								unsavedEdits++;
							}
							else if (item.getText(i).equals(REMOVE)) {
								item.setText(i, EXISTS);
								pkg.removePendingRemove(reponame);
								unsavedEdits--;
							}
							else if (item.getText(i).equals(ADD)) {
								item.setText(i, "");
								pkg.removePendingAdd(reponame);
								unsavedEdits--;
							}
							else if (item.getText(i).equals("")) {
								item.setText(i, ADD);
								pkg.addPendingAdd(reponame);
								unsavedEdits++;
								// Returns -1 when nothing is missing, otherwise the dialog button
								// index; "Yes" has already staged the dependencies inside the
								// call.
								int result = selectMissingRequiredPackages(item.getText(colShortname), item.getText(colBuild), reponame);
								// result 2 is the "Cancel" button of the dependency dialog
								if (result == 2) {
									item.setText(i, "");
									pkg.removePendingAdd(reponame);
									unsavedEdits--;
								}
							}
						}
						if (!visible && bounds.intersects(clientArea))
							visible = true;
					}
					// Runs after every scanned row, so the buttons and dirty state follow each
					// toggle.
					updatePendingStatus();
					if (!visible)
						return;
					index++;
				}
			}
		});
		
		// Saves the layout as the view closes. Entries are "Title+width", so a column hidden at
		// width 0 comes back hidden: Name at 250 and Vendor hidden give "Name+250;Vendor+0".
		table.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				headerContextMenu.dispose();
				//save column widths
				String columnWidthsCSV = "";
				for (TableColumn col: table.getColumns())
					columnWidthsCSV += col.getText()+"+"+col.getWidth()+";";
				prefs.put("ColumnWidth",columnWidthsCSV.replaceFirst(";$","").replaceFirst("^;",""));
				//save column order
				String columnOrderCSV = "";
				for (int i: table.getColumnOrder())
					columnOrderCSV += i+";";
				prefs.put("ColumnOrder",columnOrderCSV.replaceFirst(";$","").replaceFirst("^;",""));
				//save sort column and direction
				String sortColumn = "";
				if (table.getSortColumn() != null)
					sortColumn = table.getSortColumn().getText();
				prefs.put("SortColumn",sortColumn);
				prefs.putInt("SortDirection",table.getSortDirection());
				//remove old column visibility settings from prefs store
				prefs.remove("Hidden Columns");
				try {
					// The only flush of the preference node, so every value put by the controls
					// reaches the backing store here.
					prefs.flush();
				}
				catch (BackingStoreException bse) {
					bse.printStackTrace();
				}
			}
		});
	}

	//Gets viewer
	public TableViewer getViewer() {
		Tracer.trace("Calling RepoManagerView.getViewer()");
		return viewer;
	}

	//Create and set up columns and header
	private void createTableColumns(TableViewer viewer, List<IDMPackageRepo> allRepos, Boolean createHeaderColumns, Boolean createRepoColumns) {
		// Header columns are made once in createPartControl and repository columns by each load;
		// the Linux spacer is appended on every call, which is why each load disposes it first.
		Tracer.trace("Calling RepoManagerView.createTableColumns()");

		if (isMac)
			toolTipPadding = "\t";
		
		if (createHeaderColumns) {
			//Column 1: package names
			TableViewerColumn col = createTableViewerColumn("Name", 100, colName);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getFullname();
				}
				@Override
				public String getToolTipText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					// Description wrapped at 60 characters, then the package fields. The
					// replaceFirst on "(.+)" adds the Requires or Optional label only when the
					// name list is not empty, because an empty string does not match.
					return 
						TextTools.wordWrap(p.getDescription(), 60)+nl+nl+
						"Category:  \t"+p.getCategory()+nl+
						"Type:    \t\t"+p.getTypeLabel()+nl+
						"Shortname: \t"+p.getShortname()+nl+
						"ID:      \t\t"+p.getId()+nl+
						"Build:   \t\t"+p.getVersion()+nl+
						"Vendor:    \t"+toolTipPadding+p.getVendorName()+nl+
						"Released:  \t"+p.getReleaseDate()+
						getPkgVersionNames(getRequiredPkgVersions(p)).replaceFirst("(.+)",nl+"Requires: \t"+toolTipPadding+"$1")+
						getPkgVersionNames(getOptionalPkgVersions(p)).replaceFirst("(.+)",nl+"Optional: \t"+toolTipPadding+"$1");
				}
			});
			// Sort keys join the displayed field, a separator character and the age index, so
			// versions of the same name stay ordered by age; this key ignores case, while the
			// Shortname key compares with case.
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getFullname()+"\u00a7"+p1.getAgeIndexSortable();
					String p2sorter = p2.getFullname()+"\u00a7"+p2.getAgeIndexSortable();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 2: shortname
			col = createTableViewerColumn("Shortname", 0, colShortname);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getShortname();
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getShortname()+"\u00a7"+p1.getAgeIndexSortable();
					String p2sorter = p2.getShortname()+"\u00a7"+p2.getAgeIndexSortable();
					return p1sorter.compareTo(p2sorter);
				}
			};

			//Column 3: vendor name (tooltip: vendor address + URL)
			col = createTableViewerColumn("Vendor", 0, 1);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getVendorName();
				}
				@Override
				public String getToolTipText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					String address = p.getVendorAddress();
					// Joins address, website and email on separate lines; with all three empty the
					// result is null, so no tooltip appears.
					if (address.length() > 0)
						address += nl;
					address += p.getVendorUrl().replaceFirst("(.+)",nl+"Website:  \t$1")+p.getVendorEmail().replaceFirst("(.+)",nl+"Email:  \t\t$1");
					if (address.length() > 0)
						return address.trim();
					else
						return null;
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getVendorName()+"\u00a7"+p1.getShortname()+"\u00a7"+p1.getAgeIndexSortable();
					String p2sorter = p2.getVendorName()+"\u00a7"+p2.getShortname()+"\u00a7"+p2.getAgeIndexSortable();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 4: type
			col = createTableViewerColumn("Type", 0, 1);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getTypeLabel();
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getTypeLabel()+"\u00a7"+p1.getShortname()+"\u00a7"+p1.getAgeIndexSortable();
					String p2sorter = p2.getTypeLabel()+"\u00a7"+p2.getShortname()+"\u00a7"+p2.getAgeIndexSortable();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 5: ID
			col = createTableViewerColumn("ID", 0, 1);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getId();
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getId()+"\u00a7"+p1.getAgeIndexSortable();
					String p2sorter = p2.getId()+"\u00a7"+p2.getAgeIndexSortable();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 6: version
			col = createTableViewerColumn("Version", 100, 2);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					// A trailing dot plus 12 to 14 digits is cut off, e.g. "1.2.3.123456789012"
					// shows as "1.2.3"; the full string is the tooltip and the Build column text.
					return p.getVersion().replaceAll("\\.[0-9]{12,14}$", "");
				}
				@Override
				public String getToolTipText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					if (p.getVersion().matches(".+\\.[0-9]{12,14}$"))
						return p.getVersion();
					else
						return null;
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getVersionSortable()+"\u00a7"+p1.getShortname();
					String p2sorter = p2.getVersionSortable()+"\u00a7"+p2.getShortname();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 7: build
			col = createTableViewerColumn("Build", 0, 3);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getVersion();
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getVersionSortable()+"\u00a7"+p1.getShortname();
					String p2sorter = p2.getVersionSortable()+"\u00a7"+p2.getShortname();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			//Column 8: release date
			col = createTableViewerColumn("Date", 0, 4);
			col.getColumn().setResizable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					IDMPackageVersion p = (IDMPackageVersion) element;
					return p.getReleaseDate();
				}
			});
			new ColumnSorter(viewer, col) {
				protected int doCompare(Viewer viewer, Object e1, Object e2) {
					IDMPackageVersion p1 = (IDMPackageVersion) e1;
					IDMPackageVersion p2 = (IDMPackageVersion) e2;
					String p1sorter = p1.getReleaseDate()+"\u00a7"+p1.getShortname();
					String p2sorter = p2.getReleaseDate()+"\u00a7"+p2.getShortname();
					return p1sorter.compareToIgnoreCase(p2sorter);
				}
			};

			// With the eight fixed columns made above this is 8.
			colFirstRepo = viewer.getTable().getColumnCount();
		}
		
		if (createRepoColumns) {
			//Remaining columns: one per repository
			for (IDMPackageRepo repo: allRepos) {
				final String reponame = repo.getName();
				TableViewerColumn col = createTableViewerColumn(reponame, 100, 10);
				col.getColumn().setAlignment(SWT.CENTER);
				col.setLabelProvider(new ColumnLabelProvider() {
					@Override
					public String getText(Object element) {
						IDMPackageVersion p = (IDMPackageVersion) element;
						// Checked in this order, so a pending remove takes precedence over repo
						// membership.
						if (p.getPendingRemoves().contains(reponame))
							return REMOVE;
						else if (p.getRepos().contains(repo))
							return EXISTS;
						else if (p.getPendingAdds().contains(reponame))
							return ADD;
						else
							return "";
					}
				});
				// The key starts with three "true"/"false" words, and "false" sorts before "true":
				// pending adds come first, then pending removes, then current members, then the
				// rest, each group ordered by name and version.
				new ColumnSorter(viewer, col) {
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
						IDMPackageVersion p1 = (IDMPackageVersion) e1;
						IDMPackageVersion p2 = (IDMPackageVersion) e2;
						String p1sorter = Boolean.toString(!p1.getPendingAdds().contains(reponame)) + Boolean.toString(!p1.getPendingRemoves().contains(reponame)) + Boolean.toString(!p1.getRepos().contains(repo)) + p1.getFullname()+"\u00a7"+p1.getVersionSortable();
						String p2sorter = Boolean.toString(!p2.getPendingAdds().contains(reponame)) + Boolean.toString(!p2.getPendingRemoves().contains(reponame)) + Boolean.toString(!p2.getRepos().contains(repo)) + p2.getFullname()+"\u00a7"+p2.getVersionSortable();
						return p1sorter.compareTo(p2sorter);
					}
				};
			}
		}

		//Last column: spacer on Linux
		if (isLinux) {
			// Four pixels wide, blank title and fixed in place at the end; isSpacer recognises it
			// by the blank title.
			TableViewerColumn col = createTableViewerColumn(" ", 4, 6);
			col.getColumn().setMoveable(false);
			col.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return "";
				}
			});
		}
	}

	//Restore column widths, column order and filters after loading
	private void restoreTableSettings(Table table) {
		// A hidden column is width 0 and not resizable. createMenuItem reads getResizable as the
		// visibility flag. Visible repo columns are packed and then capped at 100 pixels, unless a
		// width was saved for them.
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn tc = table.getColumn(i);
			if (hiddenColumns.contains(tc.getText())) {
				tc.setWidth(0);
				tc.setResizable(false);			
			}
			else {
				tc.pack();
				if (i >= colFirstRepo && tc.getWidth() > 100)
					tc.setWidth(100);
				if (columnWidths.containsKey(tc.getText()))
					tc.setWidth(columnWidths.get(tc.getText()));
				tc.setResizable(true);
			}
		}
		// The default order "0;1;2;3" has four entries, so it is ignored once the fixed and
		// repository columns are present; a saved order from a different column count is skipped
		// the same way.
		if (columnOrder.length == table.getColumnCount())
			table.setColumnOrder(columnOrder);
		// Filters are attached only after the first load, so the hidden columns and search text
		// apply to the loaded input.
		viewFilter.setHiddenColumns(hiddenColumns);
		viewFilter.setSearchExpr(searchText.getText());
		viewer.setFilters(viewFilters);
		itemCount.setText(" "+getItemCount(viewer.getTable()));
	}

	//Wrapper to create columns
	private TableViewerColumn createTableViewerColumn(String title, int bound, final int colNumber) {
		Tracer.trace("Calling RepoManagerView.createTableViewerColumn("+title+","+bound+","+colNumber+")");
		// Every column starts movable and resizable at the given width; the colNumber argument
		// only appears in the trace.
		final TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		final TableColumn column = viewerColumn.getColumn();
		column.setText(title);
		column.setWidth(bound);
		column.setResizable(true);
		column.setMoveable(true);
		return viewerColumn;
	}

	//The Linux spacer, the only column with a blank title, is no repo and no column of the user's
	private static boolean isSpacer(TableColumn column) {
		return column.getText().trim().equals("");
	}

	//Show toggles in right-click context menu
	private void createMenuItem(Menu parent, final TableColumn column) {
		Tracer.trace("Calling RepoManagerView.createMenuItem("+column.getText()+")");
		// The spacer gets no menu entry.
		if (! isSpacer(column)) {
			final MenuItem itemName = new MenuItem(parent, SWT.CHECK);
			itemName.setText(column.getText());
			// Checked means visible, read from the resizable flag; showing packs the column and
			// makes it resizable, hiding sets width 0 and not resizable.
			itemName.setSelection(column.getResizable());
			itemName.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					if (itemName.getSelection()) {
						column.pack();
						column.setResizable(true);
						hiddenColumns.remove(column.getText());
						viewFilter.setHiddenColumns(hiddenColumns);
					}
					else {
						hiddenColumns.add(column.getText());
						column.setWidth(0);
						column.setResizable(false);
						viewFilter.setHiddenColumns(hiddenColumns);
					}
					viewFilter.setSearchExpr(searchText.getText());
					viewer.refresh();
					itemCount.setText(" "+getItemCount(viewer.getTable()));
				}
			});
		}
	}
	
	//Gets item count
	private String getItemCount(Table table) {
		// getItemCount counts the rows left after filtering, set against all loaded versions.
		return String.valueOf(table.getItemCount())+"/"+String.valueOf(allPackages.size());
	}

	//Copy the visible columns of the table (or of the selected rows) to the clipboard as tab-separated values
	private void copyTableToClipboard(Table table) {
		Tracer.trace("Calling RepoManagerView.copyTableToClipboard()");
		// Only columns with width above zero and a title (not the Linux spacer) are copied. Each
		// value is quoted and tab-separated, and trim drops the trailing tab.
		String valueDelimiter = "\t";
		String lineDelimiter = "\n";
		Clipboard clipboard = new Clipboard(table.getDisplay());
		StringBuilder clip = new StringBuilder();
		StringBuilder header = new StringBuilder();

		//create header
		for (TableColumn col: table.getColumns()) {
			if (col.getWidth() > 0 && !isSpacer(col))
				header.append("\""+col.getText()+"\""+valueDelimiter);
		}
		clip.append(header.toString().trim()+lineDelimiter);

		//copy selected lines if a selection is found
		final int[] selection = table.getSelectionIndices();
		// Without a selection every row the table holds is copied; otherwise only selected rows,
		// sorted by index so the copy follows table order.
		if (selection.length == 0) {
			for (TableItem item: table.getItems()) {
				StringBuilder line = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					if (table.getColumn(c).getWidth() > 0 && !isSpacer(table.getColumn(c)))
						line.append("\""+item.getText(c)+"\""+valueDelimiter);
				}
				clip.append(line.toString().trim()+lineDelimiter);
			}
		}
		else {
			Arrays.sort(selection);
			for (int i: selection) {
				TableItem item = table.getItem(i);
				StringBuilder line = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					if (table.getColumn(c).getWidth() > 0 && !isSpacer(table.getColumn(c)))
						line.append("\""+item.getText(c)+"\""+valueDelimiter);
				}
				clip.append(line.toString().trim()+lineDelimiter);
			}
		}

		Tracer.trace("Copying to clipboard:\n"+clip.toString().trim());
		clipboard.setContents(new Object[]{clip.toString().trim()}, new Transfer[]{TextTransfer.getInstance()});
		// The contents are set before the Clipboard object is disposed.
		clipboard.dispose();
	}

	//Save pending adds/removes to disk
	private void saveEdits(Table table) {
		Tracer.trace("Calling RepoManagerView.saveEdits()");
		stopWatchService();

		//first run over all columns and add packages
		for (int i = colFirstRepo; i < table.getColumnCount(); i++) {
			String reponame = table.getColumn(i).getText();
			IDMPackageRepo repo = getRepoByName(reponame);
			for (TableItem item: table.getItems()) {
				if (item.getText(i).equals(ADD)) {
					IDMPackageVersion pkg = getPackageVersion(item.getText(colShortname), item.getText(colBuild));
					RepoTools.addPkgVersionToRepo(pkg, repo);
					item.setText(i, EXISTS);
					unsavedEdits--;
					// Adding to the INSTALLED repository marks a restart as required.
					if (repo.getName().equals(IDMPackageRepo.INSTALLED))
						restartRequired = true;
				}
			}
		}

		//then run over all columns again and remove packages
		for (int i = colFirstRepo; i < table.getColumnCount(); i++) {
			String reponame = table.getColumn(i).getText();
			IDMPackageRepo repo = getRepoByName(reponame);
			for (TableItem item: table.getItems()) {
				if (item.getText(i).equals(REMOVE)) {
					IDMPackageVersion pkg = getPackageVersion(item.getText(colShortname), item.getText(colBuild));
					RepoTools.removePkgVersionFromRepo(pkg, repo);
					item.setText(i, "");
					unsavedEdits--;
					//drop the pkg from the allPkg list once it is no longer in any repo
					if (pkg.getRepos().size() == 0)
						allPackages.remove(pkg);
				}
			}
		}
		// A reload postponed because edits were pending runs after the save when the action is
		// "reload".
		if (autoRefreshAction.equals("reload") && reloadRequired)
			loadTableContents();
		viewer.refresh();
		itemCount.setText(" "+getItemCount(table));
		updatePendingStatus();
		startWatchService();
	}
	
	//Update pending items status
	void updatePendingStatus() {
		// Any pending edit enables Save and Cancel and disables Add and Reload; the label reads "
		// 1 unsaved change" or " 3 unsaved changes".
		if (unsavedEdits > 0) {
			cancel.setEnabled(true);
			save.setEnabled(true);
			add.setEnabled(false);
			reload.setEnabled(false);
			pendingLabel.setText(" "+unsavedEdits+" unsaved change"+(unsavedEdits == 1 ? "" : "s"));
		}
		else {
			cancel.setEnabled(false);
			save.setEnabled(false);
			add.setEnabled(true);
			reload.setEnabled(true);
			pendingLabel.setText(" Double-click in cells to add or delete plugins ");
		}
		// Tells the workbench to read isDirty again.
		firePropertyChange(PROP_DIRTY);
	}
	
	//Load a single package version object
	private IDMPackageVersion getPackageVersion(String shortname, String version) {
		for (IDMPackageVersion pkg: allPackages)
			if (pkg.getShortname().equals(shortname) && pkg.getVersion().equals(version))
				return pkg;
		return null;
	}
	
	//Load all available versions of single package version object
	private List<IDMPackageVersion> getPackageVersions(String id) {
		List<IDMPackageVersion> pkgs = new ArrayList<IDMPackageVersion>();
		for (IDMPackageVersion pkg: allPackages)
			if (pkg.getId().equals(id))
				pkgs.add(pkg);
		return pkgs;
	}
	
	//Ask whether to add the latest versions of missing required packages, too
	private int selectMissingRequiredPackages(String shortname, String version, String reponame) {
		IDMPackageVersion pkg = getPackageVersion(shortname, version);
		List<IDMPackageVersion> latestPkgs = new ArrayList<IDMPackageVersion>();
		for (IDMPackageVersion requiredPkg: getRequiredPkgVersions(pkg)) {
			//check the latest available version of all required packages
			IDMPackageVersion latestPkg = getLatestPackageVersion(requiredPkg.getId());
			if (! latestPkgs.contains(latestPkg)) {
				if ((!latestPkg.getPendingAdds().contains(reponame) && !latestPkg.getRepolist().contains(reponame)) ||
				    (latestPkg.getPendingRemoves().contains(reponame) && latestPkg.getRepolist().contains(reponame)))
					latestPkgs.add(latestPkg);
			}
		}
		if (latestPkgs.size() > 0) {
			MessageDialog dialog = new MessageDialog(getSite().getWorkbenchWindow().getShell(),
				"Missing dependencies",
				null,
				"The package "+pkg.getFullname()+" requires the following additional packages that are not yet available in Repository "+reponame+":"+nl+nl+"\t"+getPkgVersionNames(latestPkgs).replaceAll("\t+","\t")+nl+nl+"Do you want to add the latest available versions of those packages, too?",
				MessageDialog.QUESTION,
				new String[]{"Yes", "No", "Cancel"},
				0);
			int result = dialog.open();
			// On "Yes", unlisted versions get a pending add and listed ones lose their pending
			// remove, each changing the edit count; addVisiblePkg is called so the filter shows
			// them.
			if (result == 0) {
				for (IDMPackageVersion latestPkg: latestPkgs) {
					if (! latestPkg.getRepolist().contains(reponame)) {
						latestPkg.addPendingAdd(reponame);
						unsavedEdits++;
						viewFilter.addVisiblePkg(latestPkg.getId());
					}
					else {
						//in case we had a pending removal
						latestPkg.removePendingRemove(reponame);
						unsavedEdits--;
						viewFilter.addVisiblePkg(latestPkg.getId());
					}
				}
				viewer.refresh();
			}
			return result;
		}
		return -1;
	}
	
	//Load the latest available version of a package
	private IDMPackageVersion getLatestPackageVersion(String packageId) {
		List<IDMPackageVersion> pkgs = getPackageVersions(packageId);
		IDMPackageVersion latestPkgVersion = pkgs.get(0);
		for (IDMPackageVersion pkg: getPackageVersions(packageId)) {
			if (pkg.getVersionSortable().compareTo(latestPkgVersion.getVersionSortable()) > 0)
				latestPkgVersion = pkg;
		}
		return latestPkgVersion;
	}

	//Calculate the complete list of all required package versions
	private List<IDMPackageVersion> addRequiredPkgVersions(IDMPackageVersion pkg, List<IDMPackageVersion> knownRequiredPkgs) {
		Tracer.trace(2, "Calling RepoManagerView.addRequiredPkgVersions("+pkg.toString()+", "+knownRequiredPkgs.size()+")");
		for (IDMPackageVersion requiredPkg: getDependentPkgVersions(pkg)) {
			if (! knownRequiredPkgs.contains(requiredPkg)) {
				knownRequiredPkgs.add(requiredPkg);
				for (IDMPackageVersion requiredDependentPkg: addRequiredPkgVersions(requiredPkg, knownRequiredPkgs)) {
					if (! knownRequiredPkgs.contains(requiredDependentPkg))
						knownRequiredPkgs.add(requiredDependentPkg);
				}
			}
		}
		return knownRequiredPkgs;
	}
	
	//Calculate the complete tree of all required package versions
	private List<IDMPackageVersion> getRequiredPkgVersions(IDMPackageVersion pkg) {
		Tracer.trace(2, "Calling RepoManagerView.getRequiredPkgVersions("+pkg.toString()+")");
		// Adds the mandatory features and their closures to the dependency closure; mandatory
		// versions are appended without a contains check, so repeats can occur, and
		// getPkgVersionNames drops repeated names.
		List<IDMPackageVersion> requiredPkgs = addRequiredPkgVersions(pkg, new ArrayList<IDMPackageVersion>());
		for (IDMPackageVersion requiredPkg: getMandatoryPkgVersions(pkg)) {
			requiredPkgs.add(requiredPkg);
			for (IDMPackageVersion requiredDependentPkg: addRequiredPkgVersions(requiredPkg, requiredPkgs)) {
				if (! requiredPkgs.contains(requiredDependentPkg))
					requiredPkgs.add(requiredDependentPkg);
			}
		}
		return requiredPkgs;
	}

	//Load all package versions the package depends on
	private List<IDMPackageVersion> getDependentPkgVersions(IDMPackageVersion pkg) {
		Tracer.trace(2, "Calling RepoManagerView.getDependentPkgVersions("+pkg.toString()+")");
		List<IDMPackageVersion> dependencies = new ArrayList<IDMPackageVersion>();
		// Ids without any loaded version contribute nothing.
		for (String id: pkg.getDependencies()) {
			for (IDMPackageVersion dependentPkg: getPackageVersions(id))
				dependencies.add(dependentPkg);
		}
		return dependencies;
	}
	
	//Load all mandatory package versions
	private List<IDMPackageVersion> getMandatoryPkgVersions(IDMPackageVersion pkg) {
		Tracer.trace(2, "Calling RepoManagerView.getMandatoryPkgVersions("+pkg.toString()+")");
		List<IDMPackageVersion> dependencies = new ArrayList<IDMPackageVersion>();
		for (String id: pkg.getMandatoryFeatures()) {
			for (IDMPackageVersion dependentPkg: getPackageVersions(id))
			   dependencies.add(dependentPkg);
		}
		return dependencies;
	}
	
	//Load all optional package versions
	private List<IDMPackageVersion> getOptionalPkgVersions(IDMPackageVersion pkg) {
		Tracer.trace(2, "Calling RepoManagerView.getOptionalPkgVersions("+pkg.toString()+")");
		List<IDMPackageVersion> optionalPkgs = new ArrayList<IDMPackageVersion>();
		for (String id: pkg.getOptionalFeatures()) {
			for (IDMPackageVersion optionalPkg: getPackageVersions(id))
			   optionalPkgs.add(optionalPkg);
		}
		return optionalPkgs;
	}
	
	//Load all package version names and return them as a list for display purposes
	private String getPkgVersionNames(List<IDMPackageVersion> pkgs) {
		// Unique full names are sorted and joined with a line break plus tabs (two on Windows,
		// three elsewhere) so they line up under the tooltip label; trim removes the final
		// separator. ["B","A","B"] gives "A", separator, "B"; an empty list gives "".
		String pkgNames = "";
		String separator;
		if (isWindows)
			separator = nl+"\t\t";
		else
			separator = nl+"\t\t\t";
		List<String> pkgNameList = new ArrayList<String>();
		for (IDMPackageVersion pkg: pkgs) {
			String pkgName = pkg.getFullname();
			if (! pkgNameList.contains(pkgName))
				pkgNameList.add(pkgName);
		}
		Collections.sort(pkgNameList);
		for (String pkgName: pkgNameList) {
			pkgNames += pkgName+separator;
		}
		return pkgNames.trim();
	}

	//Get Repo by its name
	private IDMPackageRepo getRepoByName(String reponame) {
		Tracer.trace(2, "Calling RepoManagerView.getRepoByName("+reponame+")");
		// Returns the first repository with that exact name, or null.
		for (IDMPackageRepo repo: allRepos) {
			if (repo.getName().equals(reponame))
				return repo;
		}
	   return null;
	}
	
	@Override
	//Save without requiring user to confirm dialog
	public void doSave(IProgressMonitor monitor) {
		// Applies the edits through saveEdits without the restart question, so restartRequired
		// stays as saveEdits left it.
		saveEdits(viewer.getTable());
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		if (unsavedEdits > 0)
			return true;
		else
			return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Closing the view with edits pending goes through the save prompt; DEFAULT lets the
		// workbench show its own standard dialog.
		return true;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public int promptToSaveOnClose() {
		return ISaveablePart2.DEFAULT;
	}
}
