/*
 * Tests how the connector finds JDBC drivers: from the drivers folder and from its record in the
 * Storage Manager's jdbc_drivers table, which the tests query with storeMan to check. The tests
 * cover which archives are scanned, how a recorded class that will not load leads to a rescan and
 * a corrected row, the debug switch read from global_prefs, the version banner, and the driverinfo
 * answer.
 */
package com.cytetro.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytetro.lassopro.Engine;
import com.cytetro.lassopro.LassoCall;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Driver;
import java.util.List;

import org.junit.jupiter.api.Test;

class LoaderTest extends EngineTest
{
	/**
	 * Sorted, so the expected rows can be compared as a fixed array.
	 */
	private static final String DRIVERS = "SELECT file_name, driver_name, certified FROM lasso_internal.jdbc_drivers ORDER BY file_name, certified";

	@Test
	void loadsRecordedDriversAndRecordsScannedOnesOnce() throws Exception
	{
		// not a .jar or .zip: skipped, though it holds a driver
		Path skipped = Paths.get(JDBCLoader.DRIVER_DIR, "postgresql.jar.off");
		// A copy with a driver inside but the wrong extension; the finally deletes it so no later
		// test sees it.
		Files.copy(Paths.get(JDBCLoader.DRIVER_DIR, "postgresql.jar"), skipped, StandardCopyOption.REPLACE_EXISTING);
		LassoCall call;

		try
		{
			// The first run scans the folder and records the drivers; the second must load them
			// from their records.
			Engine.run("driverinfo");
			call = Engine.run("driverinfo", "-datasource=org.postgresql.Driver");
		}
		finally
		{
			Files.delete(skipped);
		}

		assertEquals("org.postgresql.Driver", ((List<?>)call.returned).get(0));
		// Each archive is recorded once, and the .off copy not at all: h2.jar as certified, the
		// scanned postgresql.jar as not.
		assertArrayEquals(new String[][] {
			{"h2.jar", "org.h2.Driver", "Y"},
			{"postgresql.jar", "org.postgresql.Driver", "N"}}, storeMan(DRIVERS));
	}

	@Test
	void scansAnArchiveWhoseRecordedClassWontLoad() throws Exception
	{
		// Records a class name for postgresql.jar that does not exist.
		storeMan("INSERT INTO lasso_internal.jdbc_drivers (driver_name, file_name, certified) VALUES ('org.nowhere.Driver', 'postgresql.jar', 'Y')");

		assertEquals(0, Engine.run("driverinfo", "-datasource=org.postgresql.Driver").answer);
		// The failed load falls back to scanning the archive, and its row now names the driver
		// found; it is row 1 after sorting by file name.
		assertEquals("org.postgresql.Driver", storeMan(DRIVERS)[1][1]);

		// classes built for a newer Java fail to link: the recorded one here, and some of h2.jar's when it is scanned
		storeMan("UPDATE lasso_internal.jdbc_drivers SET driver_name = 'META-INF.versions.21.org.h2.util.Utils21' WHERE driver_name = 'org.nowhere.Driver'");
		// Moving h2.jar's record to another file name makes h2.jar count as unrecorded, so it is
		// scanned again.
		storeMan("UPDATE lasso_internal.jdbc_drivers SET file_name = 'elsewhere.jar' WHERE file_name = 'h2.jar'");

		assertEquals(0, Engine.run("driverinfo", "-datasource=org.postgresql.Driver").answer);
		// Despite classes that fail to link during the scan, h2.jar is recorded again with its
		// driver, as not certified.
		assertArrayEquals(new String[][] {{"org.h2.Driver", "N"}},
			storeMan("SELECT driver_name, certified FROM lasso_internal.jdbc_drivers WHERE file_name = 'h2.jar'"));
	}

	@Test
	void debugSwitchFollowsGlobalPrefs() throws Exception
	{
		h2("driverinfo");
		// Debugging is off when global_prefs holds no such entry.
		assertFalse(printed.toString().contains("debugging is ON"));

		storeMan("INSERT INTO lasso_internal.global_prefs VALUES ('jdbc_debug_enabled', 'Y')");
		try
		{
			h2("driverinfo");
			assertTrue(printed.toString().contains("JDBC Connector debugging is ON"));
			assertTrue(printed.toString().contains("[JDBC] Executing"));
		}
		finally
		{
			// Turns the preference back off and runs once more, so the same path that switched
			// debugging on switches it off.
			storeMan("UPDATE lasso_internal.global_prefs SET data = 'N'");
			h2("driverinfo");
		}
	}

	@Test
	void printsTheVersionBanner()
	{
		JDBCDataSource.main(new String[0]);
		assertTrue(printed.toString().contains("v1.2.1"));
	}

	@Test
	void answersDriverInfo() throws Exception
	{
		Driver driver = new org.h2.Driver();
		LassoCall call = h2("driverinfo");

		assertEquals(0, call.answer);
		// Versions come back as long because integers are allocated as long values.
		assertEquals(List.of("org.h2.Driver", (long)driver.getMajorVersion(), (long)driver.getMinorVersion(), driver.jdbcCompliant()), call.returned);
	}
}
