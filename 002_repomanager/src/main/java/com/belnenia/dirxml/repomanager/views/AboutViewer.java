/*
 * Opens a modal About window over the active shell. The window shows a wrapped text with the
 * plug-in's name, purpose and the version of its installed bundle, plus a Close button that is
 * also the default button. It is packed to fit its content and centered over its parent window.
 */
package com.belnenia.dirxml.repomanager.views;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The about window of the view's About button: what the plug-in is and its installed version.
 */
public class AboutViewer {

	public void open(Display display) {
		// When no shell is active, the parent is null and the window becomes a top-level shell;
		// the centering below is then skipped.
		final Shell shell = new Shell(display.getActiveShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("About Parcel Service");
		shell.setLayout(new GridLayout(1, false));

		Label text = new Label(shell, SWT.WRAP);
		text.setText("Parcel Service\n\n" +
				"Manages package repositories and the packages installed in Designer.\n\n" +
				"Version " + Platform.getBundle("com.belnenia.dirxml.repomanager").getVersion().toString());

		Button close = new Button(shell, SWT.PUSH);
		close.setText("  Close  ");
		close.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		close.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.close();
			}
		});
		// Pressing Enter triggers Close.
		shell.setDefaultButton(close);
		shell.pack();

		// centered over the workbench window
		if (shell.getParent() != null) {
			Rectangle parent = shell.getParent().getBounds();
			Rectangle bounds = shell.getBounds();
			// For a parent at x 100 with width 800 and a dialog width of 300, x is 100 + (800 -
			// 300) / 2 = 350; y is found the same way.
			shell.setLocation(parent.x + (parent.width - bounds.width) / 2, parent.y + (parent.height - bounds.height) / 2);
		}
		// Returns as soon as the window shows; this method runs no event loop of its own.
		shell.open();
	}
}
