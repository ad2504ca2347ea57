package com.belnenia.dirxml.tests;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * UI work for the tests, which run on a thread of their own: on the display thread, waiting, and
 * answering dialogs.
 */
public class UI {

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	public static <T> T sync(final Callable<T> work) {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		display().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = work.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	public static void run(final Runnable work) {
		display().syncExec(work);
	}

	/**
	 * Waits up to 30 seconds for the condition, checked on the display thread.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (sync(condition))
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * The open shell with this title, waiting for it as for a dialog.
	 */
	public static Shell shell(final String title) throws InterruptedException {
		final Shell[] found = new Shell[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Shell shell: display().getShells())
					if (shell.isVisible() && title.equals(shell.getText()))
						found[0] = shell;
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Presses the button of a dialog as a user does.
	 */
	public static void press(final Shell shell, final String buttonText) {
		run(new Runnable() {
			public void run() {
				Button button = button(shell, buttonText);
				button.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
			}
		});
	}

	public static Button button(Composite parent, String text) {
		for (Control child: parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			if (child instanceof Composite) {
				Button found = button((Composite) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
