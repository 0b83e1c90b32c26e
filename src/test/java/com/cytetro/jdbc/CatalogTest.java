package com.cytetro.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytetro.lassopro.Engine;
import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoValue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CatalogTest extends EngineTest
{
	private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
	private static final String HOST = "-host="+URL;
	private static final String[] TARGET = {HOST, "-database=SHOP", "-schema=PUBLIC", "-table=ITEMS"};

	@BeforeAll
	static void createTable() throws Exception
	{
		execute(URL, "CREATE TABLE IF NOT EXISTS ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
	}

	@Test
	void initConnectsToTheRecordedHost() throws Exception
	{
		assertEquals(-3000, h2("init").answer);

		recordHost(URL);
		assertEquals(0, h2("init").answer);
		assertTrue(printed.toString().contains("Connected to H2"));
	}

	@Test
	void termClosesThePooledConnections() throws Exception
	{
		String url = "jdbc:h2:mem:term;DB_CLOSE_DELAY=-1";

		try (Connection conn = DriverManager.getConnection(url))
		{
			h2("sql", "-host="+url, "-sql=SELECT 1");
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	@Test
	void existsAnswersForKnownDatabasesOnly() throws Exception
	{
		assertEquals(0, h2("exists", HOST, "-database=SHOP").answer);
		assertEquals(-3000, h2("exists", HOST, "-database=NOWHERE").answer);
	}

	@Test
	void listsDatabasesSchemasAndTables() throws Exception
	{
		assertEquals(List.of("SHOP"), h2("dbnames", HOST).dataSourceResults);
		assertTrue(h2("schemanames", HOST).dataSourceResults.contains("PUBLIC"));
		assertEquals(List.of("ITEMS"), h2("tablenames", HOST, "-database=SHOP", "-schema=PUBLIC").dataSourceResults);
	}

	@Test
	void infoDescribesTheTargetOrTheSql() throws Exception
	{
		LassoCall call = h2("info", TARGET);
		assertEquals(List.of("ID", "NAME"), call.columns);
		assertArrayEquals(new int[] {0, 0x6C6F6E67}, new int[] {call.columnTypes.get(0)[0], call.columnTypes.get(0)[1]});
		assertArrayEquals(new int[] {1, 0x54455854}, new int[] {call.columnTypes.get(1)[0], call.columnTypes.get(1)[1]});

		assertEquals(List.of("NAME"), h2("info", HOST, "-sql=SELECT NAME FROM ITEMS").columns);
		assertEquals(-9956, h2("info", HOST, "-database=SHOP").answer);
	}

	@Test
	void quoteOverrideQuotesBothSidesOfTheTarget() throws Exception
	{
		storeMan("UPDATE lasso_internal.jdbc_drivers SET quote_identifier = '`' WHERE driver_name = 'org.h2.Driver'");

		LassoCall call = h2("info", TARGET);
		assertEquals(0, call.answer, call.resultMessage);
		assertEquals(List.of("ID", "NAME"), call.columns);
	}

	@Test
	void hostInfoIsNotImplemented() throws Exception
	{
		assertEquals("Not implemented", h2("hostinfo", HOST).resultMessage);
	}

	@Test
	void poolReusesOneConnectionPerHostPortAndUser() throws Exception
	{
		h2("driverinfo");
		Object first = session(HOST);

		assertEquals(first, session(HOST));
		assertNotEquals(first, session(HOST, "-port=LOCK_TIMEOUT=2000"));
	}

	@Test
	void portPropertiesUserAndPasswordReachTheConnection() throws Exception
	{
		String url = "jdbc:h2:mem:guarded;DB_CLOSE_DELAY=-1";
		DriverManager.getConnection(url, "KEEPER", "secret").close();

		LassoCall call = h2("sql", "-host="+url, "-port=SCHEMA=INFORMATION_SCHEMA", "-username=KEEPER", "-password=secret",
			"-sql=SELECT CURRENT_SCHEMA, CURRENT_USER");
		assertArrayEquals(new String[] {"INFORMATION_SCHEMA", "KEEPER"}, call.rows.get(0));
	}

	@Test
	void refusesAUrlTheDriverDoesNotTake() throws Exception
	{
		assertEquals(-609, h2("sql", "-host=jdbc:nothing:here", "-sql=SELECT 1").answer);
	}

	// the session that an action runs in, on the engine loaded last
	private static Object session(String... params) throws Exception
	{
		LassoCall call = new LassoCall(List.of(params));
		Engine.call("org.h2.Driver", 10, call, new LassoValue(null, "SELECT SESSION_ID()"));
		return call.rows.get(0)[0];
	}
}
