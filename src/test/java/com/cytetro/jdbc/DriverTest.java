/*
 * Tests the driver-level actions of the connector on H2 and PostgreSQL: whether a URL is accepted,
 * the driver's property list, and metainfo. metainfo lists DatabaseMetaData methods, describes
 * their return and parameter types, and invokes one with parameters parsed from -params. Results
 * are read from LassoCall.returned as the lists, maps and scalars the connector builds.
 */
package com.cytetro.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytetro.lassopro.Engine;
import com.cytetro.lassopro.LassoCall;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DriverTest extends EngineTest
{
	private static final String URL = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1";
	private static final String HOST = "-host="+URL;

	@BeforeAll
	static void createTables() throws Exception
	{
		execute(URL, "CREATE TABLE IF NOT EXISTS ALPHA (ID INT)", "CREATE TABLE IF NOT EXISTS BETA (ID INT)");
	}

	@Test
	void acceptsOnlyItsOwnUrls() throws Exception
	{
		// returned holds the Boolean value the connector returns.
		assertEquals(true, h2("acceptsurl", HOST).returned);
		assertEquals(false, h2("acceptsurl", "-host=jdbc:postgresql://localhost/db").returned);
	}

	@Test
	void propertyInfoGivesOneMapPerProperty() throws Exception
	{
		// Goes through Engine.run directly so it can pick the PostgreSQL driver. Only the driver's
		// property list is asked for, so no server is needed. The engine passes -properties as the
		// action's input, and LassoCall splits only at the first '=', so its value stays
		// user=keeper.
		LassoCall call = Engine.run("propertyinfo", "-datasource=org.postgresql.Driver", "-host=jdbc:postgresql://localhost/db",
			"-properties=user=keeper");
		List<?> info = (List<?>)call.returned;
		Set<Object> names = new HashSet<Object>();
		boolean withChoices = false;

		for (Object each : info)
		{
			Map<?, ?> map = (Map<?, ?>)each;
			// Every map must hold these five keys in this order.
			assertEquals(List.of("name", "value", "required", "description", "choices"), List.copyOf(map.keySet()));
			names.add(map.get("name"));
			withChoices |= (map.get("choices") instanceof List);
			if (map.get("name").equals("user")) assertEquals("keeper", map.get("value"));
			if (map.get("name").equals("password")) assertNull(map.get("choices"));
		}

		// Distinct names equal the list size, so each property appears only once.
		assertEquals(info.size(), names.size());
		assertTrue(withChoices);
	}

	@Test
	void metaInfoListsAndDescribesMethods() throws Exception
	{
		assertTrue(((List<?>)h2("metainfo", "-methods", HOST).returned).contains("getTables"));
		assertEquals("java.sql.ResultSet", h2("metainfo", "getTables", "-returntype", HOST).returned);
		// -returntype=lasso gives the Lasso type name rather than the Java class.
		assertEquals("array", h2("metainfo", "getTables", "-returntype=lasso", HOST).returned);
		assertEquals(List.of("java.lang.String", "java.lang.String", "java.lang.String", "[Ljava.lang.String;"),
			h2("metainfo", "getTables", "-paramtypes", HOST).returned);
		// A method that DatabaseMetaData does not have is refused.
		assertEquals(-9956, h2("metainfo", "getNothing", "-params=", HOST).answer);
	}

	@Test
	void metaInfoInvokesAMethod() throws Exception
	{
		// An empty -params value gives an empty argument list, as the method takes none.
		assertEquals("H2", h2("metainfo", "getDatabaseProductName", "-params=", HOST).returned);

		// The four arguments of getTables: ",PUBLIC,%," splits into "", PUBLIC, %, "", and the
		// empty items become null, so the catalog and types are null.
		List<?> rows = (List<?>)h2("metainfo", "getTables", "-params=,PUBLIC,%,", HOST).returned;
		// A header row of column labels, then one row each for ALPHA and BETA; TABLE_NAME is the
		// third column.
		assertEquals(3, rows.size());
		assertEquals("TABLE_NAME", ((List<?>)rows.get(0)).get(2));
		assertEquals("ALPHA", ((List<?>)rows.get(1)).get(2));
		assertNotEquals(rows.get(1), rows.get(2));
	}
}
