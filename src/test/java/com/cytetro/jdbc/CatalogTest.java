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
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CatalogTest extends EngineTest
{
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the table made once below is still there for every test; the database is named SHOP after
	 * the mem:shop part.
	 */
	private static final String URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
	private static final String HOST = "-host="+URL;
	/**
	 * The parameters that name one table, for actions such as info that describe a target.
	 */
	private static final String[] TARGET = {HOST, "-database=SHOP", "-schema=PUBLIC", "-table=ITEMS"};

	@BeforeAll
	static void createTable() throws Exception
	{
		// IF NOT EXISTS lets this run again in the same JVM, where the database outlives the
		// class.
		execute(URL, "CREATE TABLE IF NOT EXISTS ITEMS (ID INT PRIMARY KEY, NAME VARCHAR(20))");
	}

	@Test
	void initConnectsToTheRecordedHost() throws Exception
	{
		// Each test's Storage Manager starts without a host record, so init has nowhere to connect
		// and answers -3000.
		assertEquals(-3000, h2("init").answer);

		recordHost(URL);
		assertEquals(0, h2("init").answer);
		// printed holds the console output that EngineTest captures.
		assertTrue(printed.toString().contains("Connected to H2"));
	}

	@Test
	void termClosesThePooledConnections() throws Exception
	{
		String url = "jdbc:h2:mem:term;DB_CLOSE_DELAY=-1";

		// This test's own connection stays open, so the count below is 1 only if the connection
		// the connector opened for sql was closed by the term that h2 sends after the action.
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
		// Only contains, since H2 also lists schemas other than PUBLIC.
		assertTrue(h2("schemanames", HOST).dataSourceResults.contains("PUBLIC"));
		assertEquals(List.of("ITEMS"), h2("tablenames", HOST, "-database=SHOP", "-schema=PUBLIC").dataSourceResults);
	}

	@Test
	void infoDescribesTheTargetOrTheSql() throws Exception
	{
		LassoCall call = h2("info", TARGET);
		assertEquals(List.of("ID", "NAME"), call.columns);
		// Each columnTypes entry is {nullable, type, protection}; ID is the primary key, so it is
		// not nullable and only the first two values are checked against fixed codes.
		assertArrayEquals(new int[] {0, 0x6C6F6E67}, new int[] {call.columnTypes.get(0)[0], call.columnTypes.get(0)[1]});
		assertArrayEquals(new int[] {1, 0x54455854}, new int[] {call.columnTypes.get(1)[0], call.columnTypes.get(1)[1]});

		// Given -sql instead of a table, info describes the query's result columns.
		assertEquals(List.of("NAME"), h2("info", HOST, "-sql=SELECT NAME FROM ITEMS").columns);
		// A database with no schema or table is not enough to describe.
		assertEquals(-9956, h2("info", HOST, "-database=SHOP").answer);
	}

	@Test
	void quoteOverrideQuotesBothSidesOfTheTarget() throws Exception
	{
		// Changes the quote character recorded for the H2 driver; info must still succeed and list
		// both columns.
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
		// Loads a fresh module, so the pool used below starts empty.
		h2("driverinfo");
		Object first = session(HOST);

		// The same host, port and user get the same pooled session back.
		assertEquals(first, session(HOST));
		// -port carries extra URL settings, and a different value must lead to a different
		// connection.
		assertNotEquals(first, session(HOST, "-port=LOCK_TIMEOUT=2000"));
	}

	@Test
	void poolHandsAConnectionOnlyToItsOwnPassword() throws Exception
	{
		String url = "jdbc:h2:mem:locked;DB_CLOSE_DELAY=-1", host = "-host="+url;
		DriverManager.getConnection(url, "KEEPER", "secret").close();
		h2("driverinfo");
		// Puts a connection for KEEPER with the right password into the pool.
		session(host, "-username=KEEPER", "-password=secret");
		// A wrong password must not be handed that pooled connection; the action fails with an
		// error code instead.
		assertEquals(28000, pooled("SELECT 1", host, "-username=KEEPER", "-password=wrong").answer);

		// more failed connections than the pool has slots: each frees its slot
		for (int i=0; i<11; i++)
			assertEquals(90146, pooled("SELECT 1", "-host=jdbc:h2:mem:nowhere;IFEXISTS=TRUE").answer);
		// After all those failures, a slot is still free for the right password.
		session(host, "-username=KEEPER", "-password=secret");
	}

	@Test
	void poolHandsOutNoSlotThatIsStillConnecting() throws Exception
	{
		// The alias lets the INIT setting below stall each new connection by sleeping in
		// Thread.sleep.
		execute("jdbc:h2:mem:slow;DB_CLOSE_DELAY=-1", "CREATE ALIAS IF NOT EXISTS PAUSE FOR 'java.lang.Thread.sleep'");
		// Every connection to this URL runs PAUSE(1500) as it opens, so it spends 1.5 seconds
		// connecting.
		String slow = "-host=jdbc:h2:mem:slow;INIT=CALL PAUSE(1500)";
		h2("driverinfo");

		// another host's action while one connects, and the next action on that host
		Thread connecting = background(slow);
		// Waits until the background action is part way through connecting.
		Thread.sleep(500);
		// An action on another host is served while the slow slot is still connecting and is not
		// given that slot.
		assertEquals("SHOP", pooled("SELECT DATABASE()", HOST).rows.get(0)[0]);
		connecting.join();
		assertEquals("SHOP", pooled("SELECT DATABASE()", HOST).rows.get(0)[0]);

		// every slot of a new pool connecting: one more action is refused
		h2("driverinfo");
		List<Thread> all = new ArrayList<Thread>();
		for (int i=0; i<10; i++)
			all.add(background(slow));
		Thread.sleep(500);
		// With every slot still connecting, the action is refused with -609 instead of waiting.
		assertEquals(-609, pooled("SELECT 1", HOST).answer);
		for (Thread each : all)
			each.join();
	}

	@Test
	void portPropertiesUserAndPasswordReachTheConnection() throws Exception
	{
		String url = "jdbc:h2:mem:guarded;DB_CLOSE_DELAY=-1";
		DriverManager.getConnection(url, "KEEPER", "secret").close();

		// -port settings are added to the URL, so SCHEMA selects the current schema; the user and
		// password must reach the connection as well.
		LassoCall call = h2("sql", "-host="+url, "-port=SCHEMA=INFORMATION_SCHEMA", "-username=KEEPER", "-password=secret",
			"-sql=SELECT CURRENT_SCHEMA, CURRENT_USER");
		assertArrayEquals(new String[] {"INFORMATION_SCHEMA", "KEEPER"}, call.rows.get(0));
	}

	@Test
	void refusesAUrlTheDriverDoesNotTake() throws Exception
	{
		// No loaded driver takes this URL, so the action is refused.
		assertEquals(-609, h2("sql", "-host=jdbc:nothing:here", "-sql=SELECT 1").answer);
	}

	// runs SQL on the data source loaded last, whose pool lasts until its next term
	private static LassoCall pooled(String sql, String... params) throws Exception
	{
		LassoCall call = new LassoCall(List.of(params));
		// Calls the module directly with action 10, which is sql in Engine's table, and sends no
		// term, so the pool stays open for the next call.
		call.answer = Engine.call("org.h2.Driver", 10, call, new LassoValue(null, sql));
		return call;
	}

	// the session that an action runs in
	private static Object session(String... params) throws Exception
	{
		// SESSION_ID tells connections apart: equal values mean one pooled connection served both
		// calls.
		return pooled("SELECT SESSION_ID()", params).rows.get(0)[0];
	}

	// an action in a thread of its own
	private static Thread background(String... params)
	{
		Thread thread = new Thread(() -> {
			// Checked exceptions are wrapped because a Runnable cannot throw them; the exception
			// stays in that thread, and join does not rethrow it.
			try {pooled("SELECT 1", params);} catch (Exception e) {throw new RuntimeException(e);}
		});
		thread.start();
		return thread;
	}
}
