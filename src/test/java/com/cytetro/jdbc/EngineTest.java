package com.cytetro.jdbc;

import com.cytetro.lassopro.Engine;
import com.cytetro.lassopro.LassoCall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the engine stand-in on a new in-memory Storage Manager for each test and keeps what it prints.
 */
abstract class EngineTest
{
	private static int engines = 0;
	private final PrintStream console = System.out;
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeEach
	void startEngine() throws SQLException
	{
		System.setOut(new PrintStream(printed, true));
		Engine.start("jdbc:h2:mem:lasso_internal_"+(++engines)+";DB_CLOSE_DELAY=-1");
	}

	@AfterEach
	void restoreConsole()
	{
		System.setOut(console);
	}

	static String[][] storeMan(String sql)
	{
		return Engine.storeManExecute(sql);
	}

	/** Records the host that init connects to for the H2 data source. */
	static void recordHost(String url)
	{
		storeMan("INSERT INTO lasso_internal.security_datasources VALUES (1, 'org.h2.Driver')");
		storeMan("INSERT INTO lasso_internal.security_datasource_hosts VALUES (1, '"+url+"', '')");
	}

	/** Runs one action on the H2 data source, as the start command does. */
	static LassoCall h2(String action, String... params) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList(action, "-datasource=org.h2.Driver"));
		args.addAll(Arrays.asList(params));
		return Engine.run(args.toArray(new String[0]));
	}

	/** Runs SQL on a database directly, to set up or check what an action did. */
	static void execute(String url, String... statements) throws SQLException
	{
		try (Connection conn = DriverManager.getConnection(url))
		{
			for (String sql : statements)
				conn.createStatement().execute(sql);
		}
	}
}
