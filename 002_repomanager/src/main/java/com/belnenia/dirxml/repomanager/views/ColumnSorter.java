package com.belnenia.dirxml.repomanager.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts the table by one column through doCompare: a click on the column's header sorts up, a
 * second click reverses. The column holds its sorter as data under this class's name.
 */
public abstract class ColumnSorter extends ViewerComparator {

	private final TableViewer viewer;
	private final TableColumn column;
	private int direction = SWT.NONE;

	public ColumnSorter(TableViewer viewer, TableViewerColumn viewerColumn) {
		this.viewer = viewer;
		this.column = viewerColumn.getColumn();
		column.setData(ColumnSorter.class.getName(), this);
		column.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Table table = column.getParent();
				if (table.getSortColumn() == column && table.getSortDirection() == SWT.UP)
					setSortDirection(SWT.DOWN);
				else
					setSortDirection(SWT.UP);
			}
		});
	}

	/**
	 * Sorts the rows by this column, SWT.UP or SWT.DOWN, and shows it in the header.
	 */
	public void setSortDirection(int direction) {
		Tracer.trace(2, "Sorting by " + column.getText() + (direction == SWT.DOWN ? " down" : " up"));
		this.direction = direction;
		Table table = column.getParent();
		table.setSortColumn(column);
		table.setSortDirection(direction);
		if (viewer.getComparator() == this)
			viewer.refresh();
		else
			viewer.setComparator(this);
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		int result = doCompare(viewer, e1, e2);
		return direction == SWT.DOWN ? -result : result;
	}

	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
