/*
 * Stand-in for the host engine (not the real one): it keeps the Storage Manager
 * in an H2 database, loads the connector module as the host does, keeps the
 * data sources that register through the native library, and sends one action
 * from its command line to one of them.
 */
package com.cytetro.lassopro;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Engine
{
	private static final String STORE_MAN_URL = "jdbc:h2:./lasso_internal";
	private static final String MODULE_CLASS = "com.cytetro.jdbc.JDBCLoader";

	private static final Map<String, Integer> ACTIONS = Map.ofEntries(
		Map.entry("init", 0), Map.entry("term", 1), Map.entry("exists", 2),
		Map.entry("dbnames", 3), Map.entry("tablenames", 4), Map.entry("search", 5),
		Map.entry("add", 6), Map.entry("update", 7), Map.entry("delete", 8),
		Map.entry("info", 9), Map.entry("sql", 10), Map.entry("schemanames", 12),
		Map.entry("acceptsurl", 128), Map.entry("propertyinfo", 129), Map.entry("driverinfo", 130),
		Map.entry("metainfo", 131), Map.entry("hostinfo", 132));

	private static Connection storeMan = null;
	private static final Map<String, Object> modules = new LinkedHashMap<String, Object>();
	private static final Map<String, String> functions = new LinkedHashMap<String, String>();

	/**
	main

	Starts the engine, runs the action named by the first argument with the
	rest as the inline's parameters and prints what came back.
	**/
	public static void main(String[] args) throws Exception
	{
		if (args.length == 0 || !ACTIONS.containsKey(args[0]))
		{
			System.out.println("usage: Engine ACTION [-datasource=CLASS] [-name=value | -name | name=value | word] ...");
			System.out.println("actions: "+ACTIONS.keySet());
			return;
		}

		start(STORE_MAN_URL);
		LassoCall call = run(args);

		System.out.println("answer: "+call.answer);
		System.out.println("message: "+call.resultMessage);
		System.out.println("rows found: "+call.numRowsFound);

		for (int i=0; i<call.columns.size(); i++)
			System.out.println("column: "+call.columns.get(i)+" nullable="+call.columnTypes.get(i)[0]+
				" type="+call.columnTypes.get(i)[1]+" protection="+call.columnTypes.get(i)[2]);

		for (String[] row : call.rows)
			System.out.println(String.join("\t", row));

		for (String name : call.dataSourceResults)
			System.out.println("name: "+name);

		if (call.returned != null) System.out.println("value: "+call.returned);
	}

	/**
	start

	Opens the Storage Manager, makes its tables and loads the native library.
	**/
	public static void start(String storeManURL) throws SQLException
	{
		if (storeMan != null) storeMan.close();
		storeMan = DriverManager.getConnection(storeManURL);
		storeMan.createStatement().execute("RUNSCRIPT FROM 'stubs/lasso_internal.sql'");
		System.loadLibrary("engine");
	}

	/**
	run

	Loads the module, sends init to each data source, sends the action to the
	data source -datasource=CLASS (default: the first registered), then term.
	**/
	public static LassoCall run(String... args) throws Exception
	{
		modules.clear();
		functions.clear();
		((LassoJavaModule)Class.forName(MODULE_CLASS).getDeclaredConstructor().newInstance()).registerLassoModule();

		for (String name : modules.keySet())
			System.out.println("[Engine] init "+name+": "+call(name, 0, new LassoCall(List.of()), new LassoValue()));

		List<String> params = new ArrayList<String>(Arrays.asList(args).subList(1, args.length));
		String name = modules.isEmpty() ? null : modules.keySet().iterator().next();

		for (String param : List.copyOf(params))
			if (param.startsWith("-datasource="))
			{
				name = param.substring(param.indexOf('=')+1);
				params.remove(param);
			}

		if (!modules.containsKey(name)) throw new IllegalArgumentException("No data source registered as "+name);

		LassoCall call = new LassoCall(params);
		int action = ACTIONS.get(args[0]);
		String input = (action == 2 || action == 4) ? "-database" : (action == 128) ? "-host" : (action == 129) ? "-properties" : "-sql";
		call.answer = call(name, action, call, new LassoValue(call.value("-host", null), call.value(input, null)));

		for (String each : modules.keySet())
			call(each, 1, new LassoCall(List.of()), new LassoValue());

		return call;
	}

	/**
	call

	Invokes the function that the data source registered and answers its int.
	**/
	public static int call(String name, int action, LassoCall call, LassoValue input) throws Exception
	{
		Object module = modules.get(name);
		Method function = module.getClass().getDeclaredMethod(functions.get(name), LassoCall.class, int.class, LassoValue.class);
		function.setAccessible(true);
		return (Integer)function.invoke(module, call, action, input);
	}

	/**
	registerModule

	Called through the native registerJDBCModule: keeps the data source under its driver class name.
	**/
	static void registerModule(Object module, String name, String function, int flags)
	{
		modules.put(name, module);
		functions.put(name, function);
		System.out.println("[Engine] registered data source "+name);
	}

	/**
	storeManExecute

	Runs SQL on the Storage Manager and answers its rows as strings, or null on an error.
	**/
	public static String[][] storeManExecute(String sql)
	{
		try (Statement statement = storeMan.createStatement())
		{
			List<String[]> rows = new ArrayList<String[]>();

			if (statement.execute(sql))
			{
				ResultSet rs = statement.getResultSet();
				int cols = rs.getMetaData().getColumnCount();

				while (rs.next())
				{
					String[] row = new String[cols];
					for (int i=0; i<cols; i++)
						row[i] = rs.getString(i+1);
					rows.add(row);
				}
			}

			return rows.toArray(new String[0][]);
		}
		catch (SQLException e)
		{
			System.out.println("[Storage Manager] "+e.getMessage());
			return null;
		}
	}
}
