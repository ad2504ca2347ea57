/*
 * Tests PackageVersionFilter.select on versions built by pkg. Each version has type 2, the base
 * flag set and one repo named Local Repo. The tests cover the four search check boxes, regular
 * expression versus plain text search, hidden columns, the maximum age index and IDs made visible.
 * JUnit creates a new object for each test method, so each test starts with a fresh filter.
 */
package com.belnenia.dirxml.repomanager.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.belnenia.dirxml.repomanager.model.IDMPackageRepo;
import com.belnenia.dirxml.repomanager.model.IDMPackageVersion;

public class PackageVersionFilterTest {

	private final PackageVersionFilter filter = new PackageVersionFilter();

	/**
	 * The short name and version come from age: age 2 gives SHORT2 and 1.2.2.
	 */
	private static IDMPackageVersion pkg(String fullname, String vendor, String description, String id, int age) {
		IDMPackageVersion pkg = new IDMPackageVersion("SHORT" + age, "1.2." + age);
		pkg.setFullname(fullname);
		pkg.setVendorName(vendor);
		pkg.setDescription(description);
		pkg.setId(id);
		pkg.setType(2);
		pkg.setBase(true);
		pkg.setAgeIndex(age);
		pkg.addRepo(new IDMPackageRepo("Local Repo", "file:///tmp/local/"));
		return pkg;
	}

	private boolean shows(IDMPackageVersion pkg) {
		// select never reads the viewer or parent, so null is enough.
		return filter.select(null, null, pkg);
	}

	@Test
	public void eachCheckBoxLimitsWhatIsMatched() {
		IDMPackageVersion byName = pkg("Acme Driver", "Zed", "", "ID1", 1);
		IDMPackageVersion byDescription = pkg("Other", "Zed", "made for acme", "ID2", 1);
		IDMPackageVersion byMetadata = pkg("Other", "Zed", "", "ACME-ID", 1);
		filter.setSearchExpr("acme");
		assertTrue(shows(byName) && shows(byDescription) && shows(byMetadata));

		filter.setSearchInNames(false);
		assertFalse(shows(byName));
		filter.setSearchInDescriptions(false);
		assertFalse(shows(byDescription));
		filter.setSearchInMetadata(false);
		assertFalse(shows(byMetadata));

		// Names, descriptions and metadata are all switched off now, so only the repo name can
		// match.
		filter.setSearchExpr("Local Repo");
		assertTrue(shows(byName));
		filter.setSearchInRepos(false);
		assertFalse(shows(byName));
	}

	@Test
	public void searchIsARegularExpressionOrPlainText() {
		filter.setSearchExpr("^Acme.*Driver$");
		assertTrue(shows(pkg("Acme LDAP Driver", "", "", "", 1)));
		assertFalse(shows(pkg("Big Acme Driver", "", "", "", 1)));
		// no regular expression: matched as it is
		filter.setSearchExpr("C++ (");
		assertTrue(shows(pkg("C++ (native) Tools", "", "", "", 1)));
		assertFalse(shows(pkg("C Tools", "", "", "", 1)));
	}

	@Test
	public void hiddenColumnsAreNotMatched() {
		IDMPackageVersion pkg = pkg("Driver", "Acme Inc.", "", "", 1);
		filter.setSearchExpr("Acme");
		assertTrue(shows(pkg));
		// The vendor was the only match, so hiding its column hides the version.
		filter.setHiddenColumns(new ArrayList<String>(Arrays.asList("Vendor")));
		assertFalse(shows(pkg));
		filter.setSearchExpr("Local");
		assertTrue(shows(pkg));
		// A repo's name is also its column name.
		filter.setHiddenColumns(new ArrayList<String>(Arrays.asList("Local Repo")));
		assertFalse(shows(pkg));
	}

	@Test
	public void onlyNewestVersionsAndDependenciesMadeVisible() {
		IDMPackageVersion newest = pkg("Driver", "", "", "ID1", 1);
		IDMPackageVersion second = pkg("Driver", "", "", "ID1", 2);
		IDMPackageVersion third = pkg("Driver", "", "", "ID1", 3);
		filter.setMaxAgeIndex("2");
		assertTrue(shows(newest) && shows(second));
		assertFalse(shows(third));
		filter.setMaxAgeIndex("");
		assertTrue(shows(third));

		filter.setMaxAgeIndex(1);
		filter.addVisiblePkg("ID1");
		assertTrue(shows(third));
		// Setting the search clears the visible IDs, so the age limit of 1 applies again.
		filter.setSearchExpr("");
		assertFalse(shows(third));
	}
}
