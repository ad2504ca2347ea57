package com.belnenia.dirxml.repomanager.views;

import com.belnenia.dirxml.repomanager.model.IDMPackageRepo;
import com.belnenia.dirxml.repomanager.model.IDMPackageVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * The view's filter. The search text is a regular expression, or plain text where it is none,
 * found anywhere in a value regardless of case: Names matches full names, short names and vendor
 * names, Description the descriptions, Metadata versions, types and IDs, Repos the names of the
 * repositories that hold a version. A hidden column's values are not matched. A maximum age index
 * above 0 keeps only that many newest versions of each package.
 */
public class PackageVersionFilter extends ViewerFilter {

	private Pattern searchPattern = null;
	private boolean searchInNames = true;
	private boolean searchInDescriptions = true;
	private boolean searchInMetadata = true;
	private boolean searchInRepos = true;
	private int maxAgeIndex = 0;
	private ArrayList<String> hiddenColumns = new ArrayList<String>();
	/**
	 * IDs of packages shown whatever the filter says, until the search is set again.
	 */
	private Set<String> visiblePkgs = new HashSet<String>();

	public void setSearchExpr(String searchExpr) {
		visiblePkgs.clear();
		if (searchExpr.isEmpty()) {
			searchPattern = null;
			return;
		}
		try {
			searchPattern = Pattern.compile(searchExpr, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			searchPattern = Pattern.compile(Pattern.quote(searchExpr), Pattern.CASE_INSENSITIVE);
		}
	}

	public void setSearchInNames(boolean searchInNames) {
		this.searchInNames = searchInNames;
	}

	public void setSearchInDescriptions(boolean searchInDescriptions) {
		this.searchInDescriptions = searchInDescriptions;
	}

	public void setSearchInMetadata(boolean searchInMetadata) {
		this.searchInMetadata = searchInMetadata;
	}

	public void setSearchInRepos(boolean searchInRepos) {
		this.searchInRepos = searchInRepos;
	}

	/**
	 * An empty count is no limit.
	 */
	public void setMaxAgeIndex(String maxAgeIndex) {
		setMaxAgeIndex(maxAgeIndex.matches("[0-9]{1,9}") ? Integer.parseInt(maxAgeIndex) : 0);
	}

	public void setMaxAgeIndex(int maxAgeIndex) {
		this.maxAgeIndex = maxAgeIndex;
	}

	public void setHiddenColumns(ArrayList<String> hiddenColumns) {
		this.hiddenColumns = hiddenColumns;
	}

	public void addVisiblePkg(String id) {
		visiblePkgs.add(id);
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		IDMPackageVersion p = (IDMPackageVersion) element;
		if (visiblePkgs.contains(p.getId()))
			return true;
		if (maxAgeIndex > 0 && p.getAgeIndex() != null && p.getAgeIndex() > maxAgeIndex)
			return false;
		if (searchPattern == null)
			return true;
		if (searchInNames && (matches("Name", p.getFullname()) || matches("Shortname", p.getShortname()) || matches("Vendor", p.getVendorName())))
			return true;
		if (searchInDescriptions && searchPattern.matcher(p.getDescription()).find())
			return true;
		if (searchInMetadata && (matches("Version", p.getVersion().replaceAll("\\.[0-9]{12,14}$", "")) || matches("Build", p.getVersion()) || matches("Type", p.getTypeLabel()) || matches("ID", p.getId())))
			return true;
		if (searchInRepos)
			for (IDMPackageRepo repo: p.getRepos())
				if (matches(repo.getName(), repo.getName()))
					return true;
		return false;
	}

	/**
	 * Whether the value of a visible column matches the search.
	 */
	private boolean matches(String column, String value) {
		return !hiddenColumns.contains(column) && value != null && searchPattern.matcher(value).find();
	}
}
