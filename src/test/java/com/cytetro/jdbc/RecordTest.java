/*
 * Tests the record actions (sql, search, add, update and delete) on a PEOPLE table of five rows
 * that is rebuilt before each test. Targeted actions go through onPeople, which names the
 * database, schema and table. Results are checked both in what the connector returns and by
 * reading the table directly through names.
 */
package com.cytetro.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytetro.lassopro.Engine;
import com.cytetro.lassopro.LassoCall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordTest extends EngineTest
{
	private static final String URL = "jdbc:h2:mem:records;DB_CLOSE_DELAY=-1";
	private static final String HOST = "-host="+URL;

	@BeforeEach
	void fillTable() throws Exception
	{
		// Each test gets a fresh Storage Manager, so the host must be recorded again for init to
		// connect.
		recordHost(URL);
		execute(URL, "DROP TABLE IF EXISTS PEOPLE", "CREATE TABLE PEOPLE (ID INT PRIMARY KEY, NAME VARCHAR(20))",
			"INSERT INTO PEOPLE VALUES (1, 'Ann'), (2, 'Annabel'), (3, 'Bob'), (4, 'Bob'), (5, 'Cy')");
	}

	// runs an action on the table PEOPLE
	private static LassoCall onPeople(String action, String... params) throws Exception
	{
		// The database name RECORDS comes from the mem:records URL.
		List<String> args = new ArrayList<String>(List.of(HOST, "-database=RECORDS", "-schema=PUBLIC", "-table=PEOPLE"));
		args.addAll(Arrays.asList(params));
		return h2(action, args.toArray(new String[0]));
	}

	/**
	 * The first value of each returned row, in order.
	 */
	private static List<String> column(LassoCall call)
	{
		List<String> values = new ArrayList<String>();
		for (String[] row : call.rows)
			values.add(row[0]);
		return values;
	}

	private static List<String> names() throws Exception
	{
		try (Connection conn = DriverManager.getConnection(URL))
		{
			List<String> names = new ArrayList<String>();
			ResultSet rs = conn.createStatement().executeQuery("SELECT NAME FROM PEOPLE ORDER BY ID");
			while (rs.next())
				names.add(rs.getString(1));
			return names;
		}
	}

	@Test
	void sqlHonoursSkipAndMaxRecords() throws Exception
	{
		LassoCall call = h2("sql", HOST, "-sql=SELECT ID FROM PEOPLE ORDER BY ID", "-skiprecords=1", "-maxrecords=2");
		// Skip 1, max 2 over IDs 1 to 5 gives 2 and 3, while the rows found count every row of the
		// query.
		assertEquals(List.of("2", "3"), column(call));
		assertEquals(5, call.numRowsFound);

		call = h2("sql", HOST, "-sql=SELECT X FROM SYSTEM_RANGE(1, 60)");
		// With no -maxrecords only 50 of the 60 rows come back, but all 60 are counted.
		assertEquals(50, call.rows.size());
		assertEquals(60, call.numRowsFound);

		// H2's trace shows the statement closed once its rows are read
		h2("sql", "-host=jdbc:h2:mem:traced;TRACE_LEVEL_SYSTEM_OUT=3", "-sql=SELECT 1");
		// TRACE_LEVEL_SYSTEM_OUT=3 makes H2 print its JDBC calls to the captured console; (?s)
		// lets the pattern match across lines.
		assertTrue(printed.toString().matches("(?s).*stat\\d+\\.close\\(\\);.*"));
	}

	@Test
	void sqlAnswersAnUpdatesCount() throws Exception
	{
		LassoCall call = h2("sql", HOST, "-sql=UPDATE PEOPLE SET NAME = 'Rob' WHERE NAME = 'Bob'");
		assertEquals(0, call.answer);
		// For an update the rows found are the rows changed: both Bobs.
		assertEquals(2, call.numRowsFound);
	}

	@Test
	void badSqlAnswersTheDriversError() throws Exception
	{
		int code = 0;
		try
		{
			// Runs the same bad query directly to learn the code H2 itself gives.
			execute(URL, "SELECT * FROM NOWHERE");
		}
		catch (SQLException e)
		{
			code = e.getErrorCode();
		}

		LassoCall call = h2("sql", HOST, "-sql=SELECT * FROM NOWHERE");
		assertEquals(code, call.answer);
		assertTrue(call.resultMessage.startsWith("JDBC Error: "));

		// the PostgreSQL driver's errors carry no code (0), here a refused connection
		call = Engine.run("sql", "-datasource=org.postgresql.Driver", "-host=jdbc:postgresql://localhost:1/none", "-sql=SELECT 1");
		// With port 1 the connection is refused, and a driver error without a code is answered as
		// -3000.
		assertEquals(-3000, call.answer);
		assertTrue(call.resultMessage.startsWith("JDBC Error: "));
	}

	@Test
	void searchBuildsItsSelect() throws Exception
	{
		// Each column uses the -op just before it: ID>1 and ID<5 gives IDs 2 to 4 (Annabel, Bob,
		// Bob). -distinct leaves Annabel and Bob, and descending order puts Bob first.
		LassoCall call = onPeople("search", "-distinct", "-returnfield=NAME", "-op=gt", "ID=1", "-op=lt", "ID=5",
			"-sortfield=NAME", "-sortorder=descending");
		assertEquals(List.of("NAME"), call.columns);
		assertEquals(List.of("Bob", "Annabel"), column(call));

		// With a key field and value, the row is found by key: ID 3 is Bob, yet NAME=Ann does not
		// exclude it.
		assertEquals(List.of("3"), column(onPeople("search", "-keyfield=ID", "-keyvalue=3", "NAME=Ann")));
		// Without a table no SELECT can be built.
		assertEquals(-9956, h2("search", HOST, "-database=RECORDS", "NAME=Ann").answer);
	}

	@Test
	void searchComparesEachColumnByItsOperator() throws Exception
	{
		// With or, Ann matches eq (ID 1) and Cy matches ends-with y (ID 5).
		assertEquals(List.of("1", "5"), column(onPeople("search", "-operatorlogical=or", "-op=eq", "NAME=Ann", "-op=ew", "NAME=y",
			"-sortfield=ID")));
		// A column without -op is compared as begins-with, so both Ann and Annabel match.
		assertEquals(List.of("1", "2"), column(onPeople("search", "NAME=Ann", "-sortfield=ID")));
	}

	@Test
	void addInsertsTheGivenColumns() throws Exception
	{
		// The quote in O'Hara must reach the table intact; the new row is the sixth by ID.
		assertEquals(0, onPeople("add", "ID=6", "NAME=O'Hara").answer);
		assertEquals("O'Hara", names().get(5));
	}

	@Test
	void updateRunsItsSqlAndChecksTheTarget() throws Exception
	{
		assertEquals(1, h2("update", HOST, "-sql=UPDATE PEOPLE SET NAME = 'Zed' WHERE ID = 5").numRowsFound);
		assertEquals("Zed", names().get(4));

		// An update on the target with no columns still answers 0.
		assertEquals(0, onPeople("update").answer);
		assertEquals(-9956, h2("update", HOST, "-database=RECORDS").answer);
	}

	@Test
	void deleteRemovesTheKeyedRow() throws Exception
	{
		assertEquals(0, onPeople("delete", "-keyfield=ID", "-keyvalue=5").answer);
		assertEquals(List.of("Ann", "Annabel", "Bob", "Bob"), names());

		// A key field without a key value is refused, and no row is removed.
		assertEquals(-9957, onPeople("delete", "-keyfield=ID").answer);
		assertEquals(4, names().size());
	}
}
