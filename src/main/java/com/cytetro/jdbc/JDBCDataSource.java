/*
 * Connects the Lasso engine's datasource calls to a JDBC driver. The constructor instantiates and
 * registers the driver, and registerLassoModule announces it to the engine. The engine then calls
 * DS_FUNC with an action number. DS_FUNC borrows a pooled ConnInfo slot through getConnection,
 * dispatches to a do* or format* routine, and frees the slot in its finally block. initialize
 * probes the driver's capabilities once and then applies overrides stored in
 * lasso_internal.jdbc_drivers; every SQL-building helper reads those shared fields. The do*
 * routines either run caller-supplied SQL through doSQL or build SELECT, DELETE and INSERT text
 * from the engine's column, key and sort data.
 */
package com.cytetro.jdbc;

import com.cytetro.lassopro.FloatValue;
import com.cytetro.lassopro.IntValue;
import com.cytetro.lassopro.LassoCall;
import com.cytetro.lassopro.LassoDSModule;
import com.cytetro.lassopro.LassoTypeRef;
import com.cytetro.lassopro.LassoValue;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/*******************************************************************************
JDBCDataSource	     =>	This is a JDBC implementation of the LassoDSModule module.
					It provides database access to all operations/data
					manipulation commands supported by the Lasso engine.
					Enabling access and retrieval of data through JDBC.

******************************************************************************/

final class JDBCDataSource extends LassoDSModule
{
	/*** error constants ***/
	private static final int ERR_READ_PROPS = -10950;
	/**
	 * DS_FUNC returns these negative codes to the engine, and 0 means success. A caught
	 * SQLException returns the driver's own error code instead, through updateResultStatus.
	 */
	private static final int ERR_BAD_COMMAND = -10948;
	private static final int ERR_BAD_URL = -10949;
	private static final int ERR_BAD_CONN = -609;
	private static final int ERR_NOT_FOUND = -1728;
	private static final int ERR_BAD_PARAM = -9956;
	private static final int ERR_DELETE = -9957;
	private static final int ERR_UPDATE = -9958;
	private static final int ERR_ADD = -9959;
	private static final int ERR_OTHER = -3000;

	/*** Data Source constants not defined by the Lasso SDK ***/
	private static final int ACTION_ACCEPTS_URL	= 128;
	/**
	 * These action numbers lie above the engine's 0 to 12 range. DS_FUNC runs 128 to 130 without a
	 * connection and 131 and 132 with one.
	 */
	private static final int ACTION_PROPERTY_INFO = 129;
	private static final int ACTION_DRIVER_INFO	= 130;
	private static final int ACTION_META_INFO	= 131;
	private static final int ACTION_HOST_INFO	= 132;

	/**
	 * formatPropertyInfo pairs key i with element i of every map it builds. Reordering these keys
	 * changes which value each key labels.
	 */
	private static final String PROPERTY_INFO_KEYS[]	= {"name", "value", "required", "description", "choices"};

	/**
	 * These names are indexed by action number and used only in debug output. Any number from 13
	 * up prints as " action N" instead of a name.
	 */
	private static final String DEBUG_ACTION_NAMES[]	=
	{	"ACTION_INIT", "ACTION_TERM", "ACTION_EXISTS", "ACTION_DB_NAMES", "ACTION_TABLE_NAMES",
		"ACTION_SEARCH", "ACTION_ADD", "ACTION_UPDATE", "ACTION_DELETE", "ACTION_INFO",
		"ACTION_SQL", "[ACTION_RANDOM]", "ACTION_SCHEMA_NAMES"	};

	/*** internal helper structure ***/
	class ConnInfo
	{
		/**
		 * A slot keeps its host, port and user for its whole life until update retargets it.
		 * equals and the cached hash use only these three values, so getConnection compares the
		 * password separately.
		 */
		private String 		host;
		private String 		port;
		private String 		user;
		private String 		pass;
		/**
		 * These are the driver connect properties. update clears them each time, so properties
		 * parsed for a previous host are not sent to the next one.
		 */
		private Properties 	props;
		private Connection	conn;
		/**
		 * This flag is true while an action holds the slot. getConnection skips busy slots, and
		 * DS_FUNC's finally block clears the flag through free().
		 */
		private boolean 	isBusy;
		/**
		 * This is the time of last use, in milliseconds. getConnection recycles the idle slot with
		 * the smallest value.
		 */
		private long 		ticks;
		/**
		 * rehash caches this value. It must be recomputed whenever host, port or user change, and
		 * update does that.
		 */
		private int			hash;

		/**
		 * props is created before update runs, because update calls clear() on it.
		 */
		ConnInfo(String host, String port, String user, String password)
		{
			props = new Properties();
			update(host, port, user, password);
		}

		Connection connection() {return conn;}

		/**
		 * This swaps in a new JDBC connection and returns the previous one. It does not close the
		 * old connection.
		 */
		Connection setConnection(Connection conn)
		{
			Connection temp = this.conn;
			this.conn = conn;
			return temp;
		}

		/**
		 * This retargets the slot to new credentials. It clears the old properties, stamps the
		 * time, and rehashes so the pool's hash lookup matches the new identity.
		 */
		void update(String host, String port, String user, String pass)
		{
			this.host = host;
			this.port = port;
			this.user = user;
			this.pass = pass;
			props.clear();
			stamp();
			rehash();
		}

		void setProperty(String key, String value) {props.setProperty(key, value);}

		Properties properties() {return props;}

		/**
		 * The password is left out, and the port part is written only when it is non-empty. For
		 * example, host db, port "" and user sa give connection[db?user=sa].
		 */
		public String toString()
		{
			return new StringBuffer("connection[")
					.append(host).append("?")
					.append((port.length() > 0) ? port+"," : "")
					.append("user=").append(user). append("]").toString();
		}

		/**
		 * The hash is the plain sum of three string hashes. getConnection computes the same sum
		 * from the engine's host values, so the two formulas must stay identical. Host case
		 * matters here even though equals ignores it.
		 */
		void rehash() {hash = host.hashCode() + port.hashCode() + user.hashCode();}

		/**
		 * The host compares without regard to case, while user and port compare exactly. The
		 * password plays no part.
		 */
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;

			if (obj instanceof ConnInfo)
			{
				ConnInfo x = (ConnInfo) obj;
				return ((x.user.equals(user)) && (x.host.equalsIgnoreCase(host)) && (x.port.equals(port)));
			}

			return false;
		}

		public int hashCode() {return hash;}

		/**
		 * This method is synchronized on the slot. getConnection calls it and available() while
		 * holding the pool lock.
		 */
		synchronized void setInUse(boolean b) {isBusy = b;}

		boolean available() {return !isBusy;}

		void stamp() {ticks = System.currentTimeMillis();}

		long getTS() {return ticks;}

		/**
		 * DS_FUNC's finally block calls this after every action. getConnection calls it when a
		 * connect fails.
		 */
		void free() {setInUse(false);}
	}

	/*** STATIC MEMBERS ***/
	private static Class RESULTSET_CLASS = null;
	/**
	 * Both classes are loaded by name, so class initialisation still succeeds when one is missing.
	 * doSQL checks DATASOURCE_CLASS to choose between execute() and executeQuery().
	 * returnJavaObject uses RESULTSET_CLASS to detect result sets.
	 */
	private static Class DATASOURCE_CLASS = null;

	/**
	 * A ClassNotFoundException only leaves the matching field null.
	 */
	static
	{
		try
		{
			RESULTSET_CLASS = Class.forName("java.sql.ResultSet");
		}
		catch (ClassNotFoundException cnfe) {}

		try
		{
			DATASOURCE_CLASS = Class.forName("javax.sql.DataSource");
		}
		catch (ClassNotFoundException cnfe) {}
	}

	//is this class a debug version?
	private boolean _debugging = false;

	//these members direct the functionality of data access methods
	private boolean _SupportsCatalogs = false;
	/**
	 * initialize sets these capability flags from DatabaseMetaData and then from the driver table.
	 * The defaults shown here apply until initialize has run.
	 */
	private boolean _SupportsSchemas = false;
	private boolean _SupportsConvert = true;
	/**
	 * addTarget places this separator between the data source, schema and table names.
	 */
	private String _CatalogSeparator = ".";
	/**
	 * addTarget and the key and search builders put this string around identifiers. An empty
	 * string leaves identifiers unquoted.
	 */
	private	String _QuoteCharacter = "";
	/**
	 * escapeValue writes this before each single quote and before itself. With the default ', the
	 * value O'Brien becomes O''Brien.
	 */
	private	String _EscapeCharacter = "'";
	/**
	 * Only doInfo's generated query appends this terminator.
	 */
	private	String _StatementTerminator = "";
	/**
	 * This is the fallback schema when the engine supplies none. initialize may set it to a schema
	 * named dbo or to one matching the connected user.
	 */
	private	String _SchemaName = "";
	/**
	 * This is the closing identifier quote. initialize copies _QuoteCharacter into it at its end,
	 * so any later change to the quote must update both.
	 */
	private	String _RQ = _QuoteCharacter;
	private boolean	isScrollable = false;

	/**
	 * The pool has a fixed number of slots that are filled lazily. A slot stays null until first
	 * use, and doTerm sets it back to null. getConnection scans and claims slots while
	 * synchronized on this array.
	 */
	private ConnInfo			pool[]		= null;
	/**
	 * The constructor reads this once to size pool. Changing it afterwards does not resize the
	 * array.
	 */
	private int					maxPoolSize	= 10;
	private Driver				driver		= null;
	private String				fileName	= null;
	/**
	 * When true, registerLassoModule first inserts a row for this driver into the driver table.
	 */
	private boolean				isNew		= false;
	/**
	 * initialize sets this flag. doInit returns immediately when it is set, and each data action
	 * calls initialize itself while it is false.
	 */
	private boolean				_Inited		= false;
	private long 				ticks;


	/**
	 * Native method. It receives the driver class name and the name of the dispatch method,
	 * DS_FUNC.
	 */
	native private void registerJDBCModule(String driverClass, String moduleName, int flags);

	/**
	 * Native query against the engine's internal store. Callers treat the result as rows of string
	 * columns and check it for null or empty before use.
	 */
	native private String[][] StoreManExecute(String query);

	/**
	 * initialize appends the driver class name in quotes. ifnull makes a missing setting arrive as
	 * the text NULL, which initialize skips. The column order must match result[0][0] to
	 * result[0][6] in initialize.
	 */
	private static String QRY_SELECT_INFO =
		"SELECT ifnull(catalogs_supported, 'NULL'), ifnull(schemas_supported, 'NULL'), ifnull(quote_identifier, 'NULL'), ifnull(quote_escape, 'NULL'), ifnull(catalog_separator, 'NULL'), ifnull(statement_terminator, 'NULL'), ifnull(typeconvert_supported, 'NULL') FROM lasso_internal.jdbc_drivers WHERE driver_name = ";

	/**
	registerLassoModule

	Internal routine to register with the calling Lasso Engine.
	**/
	public void registerLassoModule()
	{
		// The driver row is inserted, with certified flag N, before registration with the engine.
		if (isNew) addNewDriverInfo('N');
		this.registerJDBCModule(driver.getClass().getName(),"DS_FUNC", 0);
	}

	/**
	Constructor

	Instantiates the given driver class and registers it with the DriverManager.
	After the object has been created it will be ready to accept actions.
	**/
	public JDBCDataSource(Class driver, String fileName, boolean isNew, boolean debug)
													throws InstantiationException,
														IllegalAccessException,
														SQLException,
														FileNotFoundException
	{
		this._debugging = debug;
		// newInstance can throw InstantiationException or IllegalAccessException. Either one
		// propagates before the pool exists or anything is registered.
		this.driver		= (Driver)driver.newInstance();
		// The pool is sized from maxPoolSize's initial value of 10.
		this.pool		= new ConnInfo[this.maxPoolSize];
		this.isNew		= isNew;
		this.fileName	= fileName;

		// Registration with DriverManager comes last, so a failure earlier in the constructor
		// leaves nothing registered.
		DriverManager.registerDriver(this.driver);
	}

	/**
	DS_FUNC

	This is the datasource function which is called by the Lasso Connector.
	**/
	int DS_FUNC(LassoCall lasso, int func, LassoValue inputData)
	{
		// Action numbers without a case fall to default and return this code unchanged.
		int 		err = ERR_BAD_COMMAND;
		long		ticks = System.currentTimeMillis();
		ConnInfo 	conn = null;

		if (_debugging)
		{
			println(new StringBuffer("[JDBC] Executing ")
				.append((func < DEBUG_ACTION_NAMES.length) ? DEBUG_ACTION_NAMES[func]
				:new StringBuffer(" action ").append(func).toString())
				.append(": ").append(inputData).toString());
		}

		try
		{
			// every action except init, term and the driver-level actions needs a connection
			if ((func > 1 && func < ACTION_ACCEPTS_URL) ||
				(func >= ACTION_META_INFO))
			{
				conn = getConnection(lasso);
				// A null slot or a slot whose connect returned null both return ERR_BAD_CONN here.
				// In the second case the finally block below still frees the slot.
				if (conn == null || conn.connection() == null)
				{
					err = ERR_BAD_CONN;
					return err;
				}
			}

			// The case numbers follow the engine's action numbering, the same order as
			// DEBUG_ACTION_NAMES.
			switch (func)
			{
				case 0:		// ACTION_INIT
					err = doInit(lasso);
					break;

				case 1:		// ACTION_TERM
					err = doTerm(lasso);
					break;

				case 3:		// ACTION_DB_NAMES
					err = doDBNames(lasso, conn.connection());
					break;

				case 12:	// ACTION_SCHEMA_NAMES
					err = doSchemaNames(lasso, conn.connection());
					break;

				case 4:		// ACTION_TABLE_NAMES
					err = doTableNames(lasso, inputData.data(), conn.connection());
					break;

				case 9:		// ACTION_INFO
					err = doInfo(lasso, inputData.data(), conn.connection());
					break;

				case 2:		// ACTION_EXISTS
					err = doExists(lasso, inputData.data(), conn.connection());
					break;

				case 10:	// ACTION_SQL
					// ACTION_SQL always passes isQuery as true. When DATASOURCE_CLASS is loaded,
					// doSQL still reports an update count for statements that produce no result
					// set.
					err = doSQL(lasso, inputData.data(), conn.connection(), true);
					break;

				case 5:		// ACTION_SEARCH
					err = doSearch(lasso, inputData.data(), conn.connection());
					break;

				case 8:		// ACTION_DELETE
					err = doDelete(lasso, inputData.data(), conn.connection());
					break;

				case 7:		// ACTION_UPDATE
					err = doUpdate(lasso, inputData.data(), conn.connection());
					break;

				case 6:		// ACTION_ADD
					err = doAdd(lasso, inputData.data(), conn.connection());
					break;

				case ACTION_ACCEPTS_URL:
					err = formatAcceptsURL(lasso, inputData.data());
					break;

				case ACTION_PROPERTY_INFO:
					err = formatPropertyInfo(lasso, inputData);
					break;

				case ACTION_DRIVER_INFO:
					err = formatDriverInfo(lasso);
					break;

				case ACTION_META_INFO:
					err = formatMetaInfo(lasso, conn.connection());
					break;

				case ACTION_HOST_INFO:
					err = formatHostInfo(lasso, conn.connection());
					break;

				default:
					break;
			}
		}
		catch (SQLException ex)
		{
			if (_debugging) ex.printStackTrace();
			// The action then returns the driver's error code, or ERR_OTHER when the driver's code
			// is 0.
			err = updateResultStatus(lasso, ex);
		}
		finally
		{
			// This runs on every exit, including the early ERR_BAD_CONN return, so the slot
			// borrowed above is released. When getConnection throws, conn stays null and
			// getConnection has already freed its slot.
			if (conn != null) conn.free();
		}

		if (_debugging) println("[JDBC] Action exec time: "+(System.currentTimeMillis() - ticks)+" msec");

		return err;
	}

	/*** helper routines ***/
	private ConnInfo getConnection(LassoCall lasso) throws SQLException
	{
		//fetches a connection from the driver
		int i, hash, pos=-2, max, retries = 0;
		// ticks tracks the oldest idle timestamp and starts at the maximum so the first idle
		// candidate wins. pos has three states: -2 means nothing claimed, -1 means a new slot was
		// created, and 0 or more is the index of an existing slot to recycle.
		long ticks = Long.MAX_VALUE;
		LassoValue value = new LassoValue();
		LassoValue auth = new LassoValue();
		String user="", password="", url;
		ConnInfo conn = null;

		// value.name() is the host URL, and value.data() is used both as the slot's port and as
		// the property string parsed below. auth carries the user and password. An empty host name
		// means no connection is attempted.
		if (lasso.getDataHost(value, auth) != 0 || value.name() == null || value.name().length() == 0)
		{
			if (_debugging)
			{
				println(new StringBuffer("[JDBC] Missing host info: ").append(value).append(", ").append(auth.name()).toString());
			}
			return null;
		}

		user = auth.name();
		password = auth.data();

		// This is the same sum as ConnInfo.rehash. A slot matches when this sum and the password
		// agree; ConnInfo.equals is not consulted.
		hash = value.name().hashCode()+value.data().hashCode()+user.hashCode();
		max = pool.length;

		//seek out a reusable connection in the pool
		while ((retries++ < 5) && (pos == -2))
		{
			// The loop makes up to five passes, and every pass after the first yields so other
			// threads can finish and free their slots.
			if (retries > 1)
				Thread.yield();

			// Slots are scanned, chosen and marked busy all inside this lock, so two threads
			// cannot both claim one slot during a scan.
			synchronized (pool)
			{
				// The scan stops at the first null slot and creates a new ConnInfo there. An idle
				// slot without a JDBC connection is taken for reuse. An idle slot matching host,
				// port, user and password is returned at once, and otherwise the oldest idle slot
				// is remembered. Busy slots are skipped.
				for (i=0; i<max; i++)
					if ((conn = pool[i]) == null)
					{
						pool[i] = conn = new ConnInfo(value.name(), value.data(), user, password);
						pos = -1;
						if (_debugging) println("[JDBC] Created new pooled connection ("+i+")");
						break;
					}
					else if (conn.connection() == null && conn.available())
					{
						pos = i;
						break;
					}
					else if (conn.available())
					{
						// A match returns the slot's already open connection without reconnecting,
						// after refreshing its timestamp.
						if (conn.hashCode() == hash && Objects.equals(conn.pass, password))
						{
							if (_debugging) println("[JDBC] Reusing pooled connection ("+i+")");
							conn.stamp();
							conn.setInUse(true);
							return conn;
						}
						else if (conn.getTS() < ticks)
						{
							ticks = conn.getTS();
							pos = i;
						}
					}

				// get rid of oldest unused connection and make a new one
				if (pos != -2)
				{
					// pos -1 means conn already is the slot just created. pos 0 or more recycles
					// an existing slot: its open connection is closed and the slot is retargeted,
					// which also clears its old properties.
					if (pos > -1)
					{
						conn = pool[pos];
						if ((conn.connection() != null) && (!conn.connection().isClosed()))
							conn.connection().close();
						conn.update(value.name(), value.data(), user, password);
					}

					// The slot is marked busy before the lock is released, so it stays reserved
					// while the connect below runs outside the lock.
					conn.setInUse(true);
				}
			}
		}

		// Every slot stayed busy for all five passes; DS_FUNC reports this null as ERR_BAD_CONN.
		if (pos == -2) return null;

		// Properties come from the port string. For example, "ssl=true&timeout=5" gives ssl=true
		// and timeout=5.
		parsePropsURL(conn.properties(), value.data());

		//make sure to send user and password along as properties
		//some drivers may not support this well, but we can try
		if (user != null && user.length() > 0)
			conn.setProperty("user", auth.name());

		if (password != null && password.length() > 0)
			conn.setProperty("password", auth.data());

		//build the url
		url = value.name();

		if (_debugging) println("[JDBC] Connecting to "+url+" with props: "+conn.properties().keySet());

		try
		{
			// A JDBC driver returns null for a URL it does not handle. That null is stored, and
			// DS_FUNC then reports ERR_BAD_CONN and frees the slot.
			conn.setConnection(driver.connect(url, conn.properties()));
		}
		catch (SQLException e)
		{
			// the action never gets this slot to free it; any old connection is closed
			conn.setConnection(null);
			conn.free();
			// DS_FUNC's catch block turns this exception into the action's error code.
			throw e;
		}

		return conn;
	}

	/**
	 * Resolves a schema name in up to three steps. Unless onlyHostInfo is set, the engine's schema
	 * name is tried first. When that is empty or fails, the name from getDataHost's second
	 * argument is used. When that is also empty, _SchemaName is returned.
	 */
	private String getSchema(LassoCall lasso, boolean onlyHostInfo)
	{
		int err = 0;
		LassoValue schema = new LassoValue();

		if (!onlyHostInfo)
		{
			err = lasso.getSchemaName(schema);
			if (schema.data() == null || schema.data().length() == 0)
			{
				err = ERR_OTHER;
			}
		}

		if (onlyHostInfo || (err != 0))
		{
			err = lasso.getDataHost(null, schema, null);
			if (schema.name() != null && schema.name().length() != 0)
			{
				schema.setData(schema.name());
			}
			else
			{
				err = ERR_OTHER;
			}
		}

		if (err != 0)
		{
			return _SchemaName;
		}
		else
		{
			return schema.data();
		}
	}

	/**
	 * Splits on '&' and then at the first '=', so "a=b=c" sets a to "b=c". A pair without '=' is
	 * dropped, and a repeated key keeps its last value.
	 */
	private void parsePropsURL(Properties props, String str)
	{
		//try and parse out properties from the URL component
		if (str == null) return;
		if (str.length() == 0) return;

		StringTokenizer pairs = new StringTokenizer(str, "&");
		String temp = null;
		int pos = -1;

		while (pairs.hasMoreTokens())
		{
			temp = pairs.nextToken();
			pos = temp.indexOf('=');

			if (pos != -1)
				props.setProperty(temp.substring(0, pos), temp.substring(pos+1));
		}

		return;
	}

	/**
	 * Builds one INSERT in which every value, including both version numbers, is quoted text, and
	 * the time comes from FormatAsSQLDate. StoreManExecute's result is not checked.
	 */
	private void addNewDriverInfo(char certified)
	{
		StringBuffer insertSQL = 	new StringBuffer(
										"INSERT INTO lasso_internal.jdbc_drivers " +
										"(driver_name,file_name,version_major,version_minor,last_updated,certified) VALUES ('");
		insertSQL.append(driver.getClass().getName()).append("','");
		insertSQL.append(this.fileName).append("','");
		insertSQL.append(driver.getMajorVersion()).append("','");
		insertSQL.append(driver.getMinorVersion()).append("','");
		insertSQL.append(FormatAsSQLDate(new java.util.Date())).append("','");
		insertSQL.append(certified).append("')");

		StoreManExecute(insertSQL.toString());
	}

	/**
	 * Probes capabilities in a fixed order, where later steps can override earlier ones, then
	 * applies any settings stored for this driver. Each probe catches its own SQLException, so one
	 * unsupported call does not stop the rest. Only the opening log call, which reads the product
	 * name and version, can throw out of this method.
	 */
	private void initialize(DatabaseMetaData info) throws SQLException
	{
		LassoCall.log(2, new StringBuffer("Connected to ")
			.append(info.getDatabaseProductName()).append(", ")
			.append(info.getDatabaseProductVersion()).toString());

		//check to see if this driver supports quoted identifiers
		try
		{
			// If this call throws, _QuoteCharacter keeps its previous value.
			_QuoteCharacter = info.getIdentifierQuoteString();
		}
		catch (SQLException e)
		{
			if (_debugging) println("[JDBC] quoted identifiers not supported");
		}

		//check to see if this driver supports schema names
		try
		{
			// Schemas count as supported only when the driver allows them in DML and also reports
			// a positive maximum schema name length.
			if ((_SupportsSchemas = info.supportsSchemasInDataManipulation()) && (info.getMaxSchemaNameLength() < 1))
			{
	   			_SupportsSchemas = false;
	   		}
		}
		catch (SQLException e)
		{
			_SupportsSchemas = false;
			if (_debugging) println("[JDBC] schemas not supported");
		}

		//now get the default schema if it exists
		String schema, user;
		ResultSet rs;

		if (_SupportsSchemas)
		{
			try
			{
				// The first schema named dbo, or named like the connected user, becomes the
				// default, ignoring case. When none matches, _SchemaName keeps its value.
				schema = null;
				user = info.getUserName();
				rs = info.getSchemas();

				if (rs != null)
				{
					while (rs.next())
					{
						schema = rs.getString(1);

						if ((schema.equalsIgnoreCase("dbo")) || (schema.equalsIgnoreCase(user)))
						{
							_SchemaName = schema;
							break;
						}
					}

					rs.close();
			        rs = null;
				}
				else if (_debugging)
				{
					println("Error retrieving schemas");
				}
			}
			catch (SQLException e)
			{
				if (_debugging) println("[JDBC] could not guess default schema");
			}
		}

		//check to see if this driver supports catalogs
		try
		{
			_SupportsCatalogs = info.supportsCatalogsInDataManipulation();
		}
		catch (SQLException e)
		{
			if (_debugging) println("[JDBC] catalog names not supported");
		}

		//check to see if this driver provides a catalog separator
		try
		{
			// An empty separator turns catalogs off. The empty value is kept until the fallback
			// below.
			if ((_CatalogSeparator = info.getCatalogSeparator()).length() < 1)
				_SupportsCatalogs = false;
		}
		catch (SQLException e)
		{
			_SupportsCatalogs = false;
			if (_debugging) println("[JDBC] catalog separators not supported");
		}

		//check to see if the server reports max name length for catalogs
		try
		{
			// A positive maximum catalog name length turns catalog support on again, even after
			// the checks above turned it off.
			if (info.getMaxCatalogNameLength() > 0)
				_SupportsCatalogs = true;

			// The result of this call is ignored. Only an SQLException from it, or from the line
			// above, matters, and it turns catalog support off.
			info.isCatalogAtStart();
		}
		catch (SQLException e)
		{
			_SupportsCatalogs = false;
			if (_debugging) println("[JDBC] max catalog name length not reported");
		}

		//if we dont support catalogs and have no catalog separator gen one
		if ((!_SupportsCatalogs) && (_CatalogSeparator.length() == 0))
		{
			// Without catalogs, an empty separator falls back to "." so addTarget still has a
			// joiner.
			_CatalogSeparator = ".";
		}

		//check to see if this driver supports implicitly converting integer/decimal to varchar and vice-versa
		try
		{
			// Conversion counts as supported only when the driver supports CONVERT at all and
			// supports both directions between INTEGER and VARCHAR and between DECIMAL and
			// VARCHAR.
			if (!info.supportsConvert())
		    {
				_SupportsConvert = false;
		    }
		    else if (!info.supportsConvert(Types.INTEGER, Types.VARCHAR) ||
				     !info.supportsConvert(Types.VARCHAR, Types.INTEGER))
			{
				_SupportsConvert = false;
			}
			else if (!info.supportsConvert(Types.DECIMAL, Types.VARCHAR) ||
					 !info.supportsConvert(Types.VARCHAR, Types.DECIMAL))
	    	{
				_SupportsConvert = false;
			}
		}
		catch (SQLException e)
		{
			_SupportsConvert = false;
			if (_debugging) println("[JDBC] implicit type conversion not supported");
		}

		//we do this just in case the JDBC driver didnt know better...
		if (_QuoteCharacter.equals(" ")) _QuoteCharacter = "";
		// This flag is set before the driver-table lookup, so an empty or failed lookup still
		// leaves the datasource marked initialised.
		_Inited = true;

		//now check if there are any properties defined in the driver table
		String result[][];
		String temp;
		result = StoreManExecute(new StringBuffer(QRY_SELECT_INFO).append("'").append(driver.getClass().getName()).append("'").toString());

		// Overrides apply only when the first row has exactly the seven selected columns. A column
		// holding the text NULL, in any case, keeps the probed value. For the flags, Y in any case
		// means true and any other text means false.
		if ((result != null) && (result.length > 0) && (result[0].length == 7))
		{
			if ((temp = result[0][0]) != null && (!temp.equalsIgnoreCase("NULL")))
				_SupportsCatalogs 	= temp.equalsIgnoreCase("Y");

			if ((temp = result[0][1]) != null && (!temp.equalsIgnoreCase("NULL")))
				_SupportsSchemas 	= temp.equalsIgnoreCase("Y");

			if ((temp = result[0][2]) != null && (!temp.equalsIgnoreCase("NULL")))
				_QuoteCharacter 	= temp;

			if ((temp = result[0][3]) != null && (!temp.equalsIgnoreCase("NULL")))
				_EscapeCharacter	= temp;

			if ((temp = result[0][4]) != null && (!temp.equalsIgnoreCase("NULL")))
				_CatalogSeparator 	= temp;

			if ((temp = result[0][5]) != null && (!temp.equalsIgnoreCase("NULL")))
				_StatementTerminator = temp;

			if ((temp = result[0][6]) != null && (!temp.equalsIgnoreCase("NULL")))
				_SupportsConvert 	= temp.equalsIgnoreCase("Y");
		}

		// This keeps the closing quote in step with a quote character that may have just been
		// overridden.
		_RQ = _QuoteCharacter;

		if (_debugging) println("[JDBC] "+driver.getClass().getName()+" properties:"+
							"\n  separator=" 	+ _CatalogSeparator +
						    "\n  quote_char=" 	+ _QuoteCharacter +
						    "\n  terminator="	+ _StatementTerminator +
						    "\n  use_schema=" 	+ _SupportsSchemas +
						    "\n  use_catalogs=" 	+ _SupportsCatalogs +
						    "\n  can_convert=" 	+ _SupportsConvert);
	}

	/*** data manipulation routines ***/

	/**
	doInit

	This method is called to initialize the datasource.
	**/
	private int doInit(LassoCall lasso) throws SQLException
	{
		// Only the first successful call does any work.
		if (_Inited)
		{
			return 0;
		}

		if (_debugging)
			LassoCall.log(2, new StringBuffer("Initializing datasource ").append(driver.getClass().getName()).toString());

		//look up the host configured for this driver in the lasso_internal database
		String result[][];
		// The query looks up the host name and port configured for this driver's class name, and
		// only the first row is used.
		StringBuffer qrySQL = new StringBuffer("SELECT h.name, h.port FROM lasso_internal.security_datasource_hosts h, lasso_internal.security_datasources d WHERE d.name ='");
		qrySQL.append(driver.getClass().getName()).append("' AND d.id = h.id_datasource");

		result = StoreManExecute(qrySQL.toString());

		if (result == null || result.length == 0)
		{
			return ERR_OTHER;
		}

		String url = result[0][0];

		if (result[0][1] != null && result[0][1].length() > 0)
		{
			// The port is joined to the host with '?'. For example, a host value of H and a port
			// value of P give the URL H?P.
			url = new StringBuffer(url).append('?').append(result[0][1]).toString();
		}

		Connection conn = null;

		try
		{
			// The probe connects with empty properties, so no user or password is sent.
			conn = driver.connect(url, new Properties());
		}
		catch (SQLException e)
		{
			// A failed connect is printed only in debug mode and is then handled as the null
			// connection below.
			if (_debugging) println(new StringBuffer("[JDBC] driver.connect() exception:").append(e).toString());
		}

		if (conn == null)
		{
			LassoCall.log(0, new StringBuffer("JDBC Connnector init failed: could not connect to datasource ")
			.append(driver.getClass().getName()).toString());
			return ERR_OTHER;
		}

		// The probe connection is used only to read capabilities; actions use their own pooled
		// connections.
		initialize(conn.getMetaData());
		conn.close();

		// initialize sets _Inited unless it throws, so a normal return here is 0.
		return _Inited ? 0 : -1;
	}

	/**
	doTerm

	This method is called to clean up the datasource.
	**/
	private int doTerm(LassoCall lasso) throws SQLException
	{
		// Closes each slot's connection and empties the slot, regardless of the busy flags. A slot
		// with no connection throws inside the try and is still cleared. _Inited and the probed
		// settings remain, so a later init returns at once.
		int max = this.pool.length;

		for (int i=0; i<max; i++)
			if (this.pool[i] != null)
			{
				try {this.pool[i].connection().close();} catch (Exception e) {}
				this.pool[i] = null;
			}

		return 0;
	}

	/**
	doExists

	Checks whether the named database exists as a catalog, a schema or the
	connection's current catalog.
	**/
	private int doExists(LassoCall lasso, String dbName, Connection conn) throws SQLException
	{
		// Capabilities are probed lazily when init has not run.
		if (!_Inited) initialize(conn.getMetaData());

		int err = ERR_OTHER;
		ResultSet rs = null;

		// Catalog support takes precedence over schema support. The name is compared, ignoring
		// case, with column 1 of each listed row.
		if (_SupportsCatalogs)
		{
			rs = conn.getMetaData().getCatalogs();
		}
		else if (_SupportsSchemas)
		{
			rs = conn.getMetaData().getSchemas();
		}
		else
		{
			// Without catalog or schema support, only the connection's current catalog is
			// compared. Any SQLException leaves the result at ERR_OTHER.
			try
			{
				if (dbName.equalsIgnoreCase(conn.getCatalog()))
					err = 0;
			}
			catch (SQLException e) {}

			return err;
		}

		while (rs.next())
			if (dbName.equalsIgnoreCase(rs.getString(1)))
			{
				err = 0;
				break;
			}

		rs.close();
		return err;
	}

	/**
	doDBNames

	Returns the list of databases available through the connection.
	*/
	private int doDBNames(LassoCall lasso, Connection conn) throws SQLException
	{
		int err = 0;

		if (!_Inited)
		{
			initialize(conn.getMetaData());
		}

		// The listing stops at the first non-zero result from addDataSourceResult, and that code
		// is returned.
		if (_SupportsCatalogs)
		{
			ResultSet rs = conn.getMetaData().getCatalogs();

			if (_debugging) println("Catalogs: ");

			while (rs.next() && err == 0)
			{
				err = lasso.addDataSourceResult(rs.getString(1));

				if (_debugging) println("  "+rs.getString(1));
				else System.out.print(".");
			}

			// This line runs even without debugging; it ends the line of progress dots printed for
			// each name.
			println("");
			rs.close();
		}
		else if (_SupportsSchemas)
		{
			// With schemas but no catalogs, one name is reported, resolved by getSchema.
			String schema = getSchema(lasso, false);
			err = lasso.addDataSourceResult(schema);

			if (_debugging) println("Catalogs (not supported, using schema):  "+schema);
		}
		else if (conn.getCatalog() != null)
		{
			err = lasso.addDataSourceResult(conn.getCatalog());

			if (_debugging) println("Catalogs:  "+conn.getCatalog());
		}
		else
		{
			// we need to return some value for a connection to succeed.
			err = lasso.addDataSourceResult("DATABASE");

			if (_debugging) println("Catalog (dummy):  DATABASE");
		}

		return err;
	}

	/**
	doSchemaNames

	Returns the list of schemas available through the connection.
	*/
	private int doSchemaNames(LassoCall lasso, Connection conn) throws SQLException
	{
		if (!_Inited) initialize(conn.getMetaData());

		ResultSet rs;
		int err = 0;

		// An SQLException from the schema listing becomes -1 here instead of reaching DS_FUNC.
		try
		{
			rs = conn.getMetaData().getSchemas();

			if (_debugging) println("Schemas: ");

			while (rs.next() && err == 0)
			{
				err = lasso.addDataSourceResult(rs.getString(1));

				if (_debugging) println("  "+rs.getString(1));
				else System.out.print(".");
			}

			println("");
			rs.close();
		}
		catch (SQLException e)
		{
			//schema names not supported
			err = -1;
		}

		return err;
	}

	/**
	doTableNames

	Returns the list of tables found in the given database.
	*/
	private int doTableNames(LassoCall lasso, String dbName, Connection conn) throws SQLException
	{
		DatabaseMetaData info = conn.getMetaData();
		if (!_Inited) initialize(info);

		ResultSet rs;
		int err = 0;
		String schema = null;

		// Without catalog support the database name is not used as a catalog. It becomes the
		// schema when schemas are supported, and the catalog argument is set to null.
		if (!_SupportsCatalogs)
		{
			if (_SupportsSchemas)
				schema = dbName;

			dbName = null;
		}

		// With schema support, the name from getDataHost's second argument, or else _SchemaName,
		// replaces the schema chosen above.
		if (_SupportsSchemas)
		{
			LassoValue sname = new LassoValue();
			LassoValue host = new LassoValue();
			LassoValue auth = new LassoValue();
			err = lasso.getDataHost(host, sname, auth);

			if ((err == 0) && (sname.name() != null) && (sname.name().length() > 0))
			{
				schema = sname.name();
			}
			else
			{
				schema = _SchemaName;
			}
		}

		// The pattern "%" matches every table name, and null types mean all table types. Column 3
		// of getTables is the table name.
		rs = info.getTables(dbName, schema, "%", null);

		if (_debugging) println("Tables: ");

		while (rs.next() && err == 0)
		{
			err = lasso.addDataSourceResult(rs.getString(3));
			if (_debugging) println("  "+rs.getString(3));
			else System.out.print(".");
		}

		println("");
		rs.close();

		return err;
	}

	/**
	doInfo

	Returns the column information for a query, or for the target table
	when no query is given.
	*/
	private int doInfo(LassoCall lasso, String tableName, Connection conn) throws SQLException
	{
		if (!_Inited) initialize(conn.getMetaData());

		// Without a query, a query on the target table that matches no rows supplies just the
		// metadata. For example, quote ", data source db and table t give SELECT * FROM "db"."t"
		// WHERE 0=1.
		if ((tableName == null) || (tableName.length() == 0))
		{
			StringBuffer sqlQry = new StringBuffer("SELECT * FROM ");
			if (!addTarget(lasso, sqlQry))
				return ERR_BAD_PARAM;
			sqlQry.append("WHERE 0=1").append(_StatementTerminator);
			tableName = sqlQry.toString();
		}

		// A non-empty tableName is executed directly as the query text.
		Statement statement = conn.createStatement();
		ResultSet rs = statement.executeQuery(tableName);
		addColumnInfo(lasso, rs.getMetaData());
		rs.close();
		statement.close();
		return 0;
	}

	/**
	doSQL

	Executes the given SQL directly. Queries return their rows, honouring the
	skip and max row settings; updates report the number of affected rows.
	*/
	private int doSQL(LassoCall lasso, String query, Connection conn, boolean isQuery)
																throws SQLException
	{
		if ((query == null) || (query.length() == 0))
		{
			return ERR_BAD_PARAM;
		}

		// skip defaults to 0 and max defaults to 50 when the engine supplies no value.
		int err = 0, rows = 0, cols = 0, i = 0, skip = 0, max = 50;
		IntValue iv = new IntValue();

		if (lasso.getSkipRows(iv) == 0)
		{
			skip = iv.intValue();
		}

		if (lasso.getMaxRows(iv) == 0)
		{
			max = iv.intValue();
		}

		if (!_Inited) initialize(conn.getMetaData());

		Statement statement = null;

		try
		{
			statement = conn.createStatement();

			if (!isQuery)
			{
				// This path returns setNumRowsFound's result directly; the finally block still
				// closes the statement.
				return lasso.setNumRowsFound(statement.executeUpdate(query));
			}
			else
			{
				ResultSet rs = null;

				// When javax.sql.DataSource is absent, executeQuery is used. Otherwise execute()
				// lets a statement that is not a query report its update count.
				if (DATASOURCE_CLASS == null)
				{
					rs = statement.executeQuery(query);
				}
				else
				{
					if (!statement.execute(query))
					{
						return lasso.setNumRowsFound(statement.getUpdateCount());
					}

					rs = statement.getResultSet();
					// execute() reported a result set, but none was returned.
					if (rs == null) return -1;
				}

				ResultSetMetaData meta = rs.getMetaData();

				cols = meta.getColumnCount();
				// Column info is sent before any rows.
				addColumnInfo(lasso, meta);

				// The same array is refilled for every row.
				String columns[] = new String[cols];

				// Rows before skip are counted but not sent, and after that at most max rows are
				// sent. For example, skip 2 and max 3 over 10 rows send rows 3 to 5. The loop
				// below then counts on to 10, which is reported as the number of rows found.
				while ((max > 0) && (rs.next()))
				{
					if (rows++ < skip)
						continue;

					// every column is passed on as a string
					for (i=0; i<cols; i++)
					{
						columns[i] = rs.getString(i+1);
					}
					// A failed addResultRow stops sending, but the remaining rows are still
					// counted below.
					if ((err = lasso.addResultRow(columns)) != 0)
					{
						lasso.setResultMessage("Couldn't add result row");
						break;
					}

					--max;
				}

				while (rs.next()) {rows++;}

				lasso.setNumRowsFound(rows);
				rs.close();
			}
		}
		catch (SQLException ex)
		{
			// Errors raised while the statement runs are converted into this method's result and
			// are not rethrown to DS_FUNC.
			err = updateResultStatus(lasso, ex);
		}
		finally
		{
			// closes its ResultSet too
			if (statement != null) statement.close();
		}

		return err;
	}

	/**
	doSearch

	Runs the given SQL, or builds a SELECT from the requested return columns,
	search criteria and sort order.
	*/
	public int doSearch(LassoCall lasso, String query, Connection conn) throws SQLException
	{
		// Caller-supplied SQL bypasses all of the query building below.
		if (query != null && query.length() > 0)
		{
			return doSQL(lasso, query, conn, true);
		}


		StringBuffer sqlQry = new StringBuffer("SELECT ");
		int i, count;
		String lop;
		LassoValue fullCol = new LassoValue();
		IntValue iv = new IntValue();

		// -distinct only needs to be present; its value is not read.
		if (lasso.findInputColumn("-distinct", fullCol) == 0)
			sqlQry.append("DISTINCT ");

		//fetch the the number of columns to be returned
		lasso.getReturnColumnCount(iv);
		count = iv.intValue();

		if (count != 0)
		{
			//use the variable fullCol for temporary scratch data
			for (i=0; i<count; i++)
			{
				// Return column names are taken from fullCol.data() and appended without quotes.
				lasso.getReturnColumn(i, fullCol);
				if (i > 0)
					sqlQry.append(",");
				sqlQry.append(fullCol.data());
			}
		}
		else
		{
			sqlQry.append("*");
		}

		//add the table name, and data source name
		sqlQry.append(" FROM ");

		if (!addTarget(lasso, sqlQry))
		{
			return ERR_BAD_PARAM;
		}

		//check for a primary key search
		lasso.getPrimaryKeyColumn(fullCol);

		// A key name and key value that are both non-empty give a single equality test, and the
		// other input columns are ignored. For example, key id with value 7 gives WHERE id = '7'.
		if (fullCol.name() != null && fullCol.name().length() > 0 &&
					  fullCol.data() != null && fullCol.data().length() > 0)
		{
			sqlQry.append(" WHERE ").append(fullCol.name())
						  .append(" = '").append(escapeValue(fullCol.data())).append("'");
		}
		else
		{
			//add search criteria if any, get logical operator
			lasso.getInputColumnCount(iv);
			count = iv.intValue();
			lasso.getLogicalOp(iv);

			// This one logical-operator code selects OR between criteria; every other value gives
			// AND.
			if (iv.intValue() == 1330782240)
				lop = " OR ";
			else
				lop = " AND ";

			if (count > 0)
			{
				sqlQry.append(" WHERE ");
				for (i=0; i<count; i++)
				{
					// A column that cannot be read, or that has no name, is skipped.
					if (lasso.getInputColumn(i, fullCol) != 0)
						continue;

					if (fullCol.name() == null || fullCol.name().length() < 1)
						continue;

					if (i > 0) sqlQry.append(lop);

					sqlQry.append(fullCol.name());
					// The comparison comes from the column's operator code. For example, column
					// name with value Smith and an unlisted code gives name LIKE 'Smith%'.
					addSearchField(sqlQry, fullCol, fullCol.type());
				}
			}
		}

        //add order by clause
		addSortOrder(lasso, sqlQry);

		//call search routine
		return doSQL(lasso, sqlQry.toString(), conn, true);
	}

	/**
	doUpdate

	Runs the given update SQL. Without SQL only the target table is checked.
	*/
	public int doUpdate(LassoCall lasso, String updateSQL, Connection conn) throws SQLException
	{
		if (updateSQL != null && updateSQL.length() > 0)
		{
			return doSQL(lasso, updateSQL, conn, false);
		}

		StringBuffer sqlQry = new StringBuffer("UPDATE ");

		// Without SQL, only the target is checked. A missing table or data source name gives
		// ERR_BAD_PARAM; otherwise the method returns 0 and nothing is executed.
		if (!addTarget(lasso, sqlQry))
			return ERR_BAD_PARAM;

		return 0;
	}

	/**
	dodelete

	Runs the given delete SQL, or deletes the record matching the primary key.
	*/
	public int doDelete(LassoCall lasso, String deleteSQL, Connection conn) throws SQLException
	{
		if (deleteSQL != null && deleteSQL.length() > 0)
		{
			return doSQL(lasso, deleteSQL, conn, false);
		}

		StringBuffer sqlQry = new StringBuffer("DELETE FROM ");

		if (!addTarget(lasso, sqlQry))
		{
			return ERR_BAD_PARAM;
		}

        // Deleting without SQL needs both a primary key name and a value; otherwise ERR_DELETE is
        // returned and nothing runs. For example, quote ", data source db, table t and key id = 7
        // give DELETE FROM "db"."t"  WHERE "id" = '7'.
        if (!addPrimaryKeySearch(lasso, sqlQry))
        {
			return ERR_DELETE;
		}

		//call modification routine
		return doSQL(lasso, sqlQry.toString(), conn, false);
	}

	/**
	doAdd

	Runs the given insert SQL, or builds an INSERT from the input columns
	to add a single record.
	*/
	public int doAdd(LassoCall lasso, String insertSQL, Connection conn) throws SQLException
	{
		if (insertSQL != null && insertSQL.length() > 0)
		{
			return doSQL(lasso, insertSQL, conn, false);
		}

	    StringBuffer sqlQry = new StringBuffer("INSERT INTO ");
	    StringBuffer values = new StringBuffer("");
	    LassoValue col = new LassoValue();
		IntValue iv = new IntValue();

		if (!addTarget(lasso, sqlQry))
		{
			return ERR_BAD_PARAM;
		}

		sqlQry.append(" (");

		int i, count = 0;
		// Input columns are read until the first failure. Names are written unquoted and every
		// value is quoted as text. For example, name=Ann and age=30 give (name,age) VALUES
		// ('Ann','30').
		if (lasso.getInputColumnCount(iv) == 0) count = iv.intValue();

		for (i=0; i<count; i++)
		{
			if (lasso.getInputColumn(i, col) != 0) break;
			if (i > 0) {sqlQry.append(","); values.append(",");}
			sqlQry.append(col.name());
			values.append("'").append(escapeValue(col.data())).append("'");
		}

		sqlQry.append(") VALUES (").append(values).append(")");
		//call add routine
		return doSQL(lasso, sqlQry.toString(), conn, false);
	}

	/*************************************************************************
	 ***** DRIVER-LEVEL ACTIONS
	 *************************************************************************/

	/**
	formatAcceptsURL

	This method is called to get information about whether a driver is capable of handling a URL.
	**/
	private int formatAcceptsURL(LassoCall lasso, String urlStr) throws SQLException
	{
		// The driver answers without any connection, and the answer is returned as a Lasso
		// boolean.
		LassoTypeRef value = new LassoTypeRef();
		lasso.typeAllocBoolean(value, this.driver.acceptsURL(urlStr));
		return lasso.returnTagValue(value);
	}

	/**
	formatDriverInfo

	This method is called to get basic information about the driver
	**/
	private int formatDriverInfo(LassoCall lasso) throws SQLException
	{
		int err = ERR_OTHER;

		if (this.driver == null)
		{
			return ERR_NOT_FOUND;
		}

		LassoTypeRef[] data = new LassoTypeRef[4];

		for (int i = 0; i < data.length; i++)
		{
			data[i] = new LassoTypeRef();
		}

		// The result is a four-element array of class name, major version, minor version and JDBC
		// compliance. The first allocation that fails stops the chain, and its code is returned.
		if (((err = lasso.typeAllocString(data[0], this.driver.getClass().getName())) == 0) &&
		    ((err = lasso.typeAllocInteger(data[1], this.driver.getMajorVersion())) == 0)   &&
		    ((err = lasso.typeAllocInteger(data[2], this.driver.getMinorVersion())) == 0)   &&
		    ((err = lasso.typeAllocBoolean(data[3], this.driver.jdbcCompliant())) == 0))
		{
			LassoTypeRef value = new LassoTypeRef();
		 	err = lasso.typeAllocArray(value, data);
			if (err == 0)
			{
				err = lasso.returnTagValue(value);
			}
		}

		return err;
	}

	/**
	formatPropertyInfo

	Returns the driver's DriverPropertyInfo for a URL and a set of properties
	as an array of maps.
	**/
	private int formatPropertyInfo(LassoCall lasso, LassoValue urlAndProps) throws SQLException
	{
		int err = ERR_OTHER;

		// name carries the URL, and data carries properties in java.util.Properties text form, for
		// example "user=sa" on one line and "ssl=true" on the next.
		if (urlAndProps.name() == null || urlAndProps.data() == null)
		{
			return err;
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(urlAndProps.data().getBytes());
		Properties props = new Properties();

		try
		{
			props.load(stream);
		}
		catch (IOException e)
		{
			return ERR_READ_PROPS;
		}

		DriverPropertyInfo[] info = this.driver.getPropertyInfo(urlAndProps.name(), props);

		if (info == null)
		{
			return ERR_NOT_FOUND;
		}

		// There is one map per DriverPropertyInfo, using the fixed key list. The same key and
		// element references are reused for every map.
		LassoTypeRef[] names = new LassoTypeRef[PROPERTY_INFO_KEYS.length];
		LassoTypeRef[] elements = new LassoTypeRef[names.length];
		LassoTypeRef[] output = new LassoTypeRef[info.length];

		for (int y = 0; y < names.length; y++)
		{
			names[y] = new LassoTypeRef();
			if ((err = lasso.typeAllocString(names[y], PROPERTY_INFO_KEYS[y])) != 0)
			{
				return err;
			}
		}

		for (int i = 0; i < names.length; i++)
		{
			elements[i] = new LassoTypeRef();
		}

		for (int i = 0; i < info.length; i++)
		{
			if (((err = lasso.typeAllocString(elements[0], info[i].name)) != 0) ||
			    ((err = lasso.typeAllocString(elements[1], info[i].value)) != 0) ||
			    ((err = lasso.typeAllocBoolean(elements[2], info[i].required)) != 0) ||
			    ((err = lasso.typeAllocString(elements[3], info[i].description)) != 0))
			{
				return err;
			}

			// choices becomes an array of strings, or a Lasso null when the driver lists no
			// choices.
			if (info[i].choices != null && info[i].choices.length != 0)
			{
				LassoTypeRef[] choices = new LassoTypeRef[info[i].choices.length];

				for (int x = 0; x < choices.length; x++)
				{
					choices[x] = new LassoTypeRef();
					if ((err = lasso.typeAllocString(choices[x], info[i].choices[x])) != 0)
					{
						return err;
					}
				}

				if ((err = lasso.typeAllocArray(elements[4], choices)) != 0)
				{
					return err;
				}
			}
			else
			{
				lasso.typeAllocNull(elements[4]);
			}

			output[i] = new LassoTypeRef();
			if ((err = lasso.typeAllocMap(output[i], names, elements)) != 0)
			{
				return err;
			}
		}

		LassoTypeRef myArray = new LassoTypeRef();
		if ((err = lasso.typeAllocArray(myArray, output)) == 0)
		{
			err = lasso.returnTagValue(myArray);
		}

		return err;
	}

	/**
	formatMetaInfo

	Lists the methods of the connection's DatabaseMetaData, or reports the return
	or parameter types of one of them, or invokes it with the given -params.
	**/
	private int formatMetaInfo(LassoCall lasso, Connection conn) throws SQLException
	{
		int err = ERR_BAD_PARAM;
		boolean lassoTypes = false;
		DatabaseMetaData meta = conn.getMetaData();
		// getMethods lists the public methods of the runtime class, including inherited ones such
		// as those from Object.
		Method[] methods = meta.getClass().getMethods();
		Method curr = null;
		int count, mCount = methods.length;
		Object params[] = null;
		LassoTypeRef tempRef, result = new LassoTypeRef();
		LassoValue temp;

		// -methods or -keywords lists the available method names
		if (lasso.tagParamIsDefined("-methods") == 0 ||
			lasso.tagParamIsDefined("-keywords") == 0)
		{
			// With -methods or -keywords, the result is an array of method names in getMethods
			// order; names of overloaded methods appear once per overload.
			LassoTypeRef[] list = new LassoTypeRef[mCount];

			for (int i=0; i<mCount; i++)
			{
				list[i] = new LassoTypeRef();
				err = lasso.typeAllocString(list[i], methods[i].getName());
				if (err != 0) break;
			}

			if (err != 0) return err;
			if ((err = lasso.typeAllocArray(result, list)) != 0) return err;
			err = lasso.typeAllocReference(result, result);
			err = lasso.returnTagValue(result);
		}
		else
		{
			IntValue iv = new IntValue();
			lasso.getTagParamCount(iv);
			count = iv.intValue();

			// The first tag parameter's name selects the method. The first case-insensitive match
			// in getMethods order is used, whatever its parameter types.
			if (count < 1) return err;
			temp = new LassoValue();
			lasso.getTagParam(0, temp);
			String name = temp.name();

			for (int i=0; i<mCount; i++)
			{
				if (methods[i].getName().equalsIgnoreCase(name))
				{
					curr = methods[i];
					break;
				}
			}

			if (curr == null)
			{
				if (_debugging) println("Method "+name+" not found in the DatabaseMetaData class");
				return ERR_BAD_PARAM;
			}

			Class paramTypes[] = curr.getParameterTypes();
			Class returnType = curr.getReturnType();
			count = paramTypes.length;

			// -returntype returns the return type's Java name. When the parameter has a value
			// other than java, the Lasso type name is returned instead.
			if (lasso.tagParamIsDefined("-returntype") == 0)
			{
				if (lasso.findTagParam("-returntype", temp) == 0)
					lassoTypes = (temp.data() != null && !temp.data().equalsIgnoreCase("java"));

				err = lasso.typeAllocString(result, (lassoTypes) ?
						mapJavaClassToLassoTypeName(returnType.getName()) :
						returnType.getName());

				if (err == 0)
					err = lasso.returnTagValue(result);

				return err;
			}
			else if (lasso.tagParamIsDefined("-paramtypes") == 0)
			{
				if (lasso.findTagParam("-paramtypes", temp) == 0)
					lassoTypes = (temp.data() != null && !temp.data().equalsIgnoreCase("java"));

				// -paramtypes returns the parameter type names in declaration order, mapped the
				// same way as for -returntype.
				LassoTypeRef[] ti = new LassoTypeRef[count];

				for (int i=0; i<count; i++)
				{
					tempRef = new LassoTypeRef();
					lasso.typeAllocString(tempRef, (lassoTypes) ?
							mapJavaClassToLassoTypeName(paramTypes[i].getName()) :
							paramTypes[i].getName());
					ti[i] = tempRef;
				}

				if (lasso.typeAllocArray(result, ti) == 0)
				{
					err = lasso.typeAllocReference(result, result);
					if (err == 0) err = lasso.returnTagValue(result);
				}

				return err;
			}
			else if ((lasso.findTagParam2("-params", result) != 0) &&
				((lasso.getTagParam2(1, result) != 0) || ((err = lasso.typeGetName(result, temp)) != 0) ||
				(!temp.name().equalsIgnoreCase("array"))))
			{
				// This is reached when there is neither a -params value nor a second positional
				// parameter that is a Lasso array.
				return err;
			}

			// The array must supply exactly one value per declared parameter; for example,
			// getTables needs four elements.
			if (result.isNull() || (params = LassoToJavaArray(lasso, result, paramTypes)) == null)
			{
				return ERR_BAD_PARAM;
			}

			if (params == null)
			{
				params = new Object[0];
			}

			try
			{
				// returnJavaObject converts the Java result, including a ResultSet, into the tag
				// value.
				Object returnObj = curr.invoke(meta, params);
				err = returnJavaObject(lasso, returnObj);
			}
			catch (Exception e)
			{
				if (_debugging)
				{
					println("[JDBC] Could not invoke java method \""+name+"\":");
					e.printStackTrace();
				}
				err = ERR_BAD_PARAM;
			}

			return err;
		}

		return err;
	}

	/**
	formatHostInfo

	Host information is not implemented.
	**/
	private int formatHostInfo(LassoCall lasso, Connection conn) throws SQLException
	{
		return lasso.setResultMessage("Not implemented");
	}

	// helper methods

	private Object[] LassoToJavaArray(LassoCall lasso, LassoTypeRef ary, Class[] cTypes)
	{
		// Converts each Lasso element to the Java type declared at the same position. The method
		// returns null when ary is not an array or its size differs from cTypes. An element that
		// cannot be converted stays null and sets the engine's result code instead of failing.
		Object params[] = null;
		IntValue iv = new IntValue();
		FloatValue fv = new FloatValue();
		LassoValue val, type = new LassoValue();
		val = new LassoValue();
		int max, err = 0;

		if ((err = lasso.arrayGetSize(ary, iv)) != 0)
		{
			if (_debugging) println("-params parameter must be an array, err: "+err);
			return null;
		}

		max = iv.intValue();

		if (cTypes.length != max)
		{
			if (_debugging) println("LassoToJavaArray: expected "+cTypes.length+" parameters, found "+max);
			return null;
		}

		params = new Object[max];
		String cName = null;
		LassoTypeRef obj = new LassoTypeRef();

		for (int i=0; i<max; i++)
		{
			lasso.arrayGetElement(ary, i, obj);
			lasso.typeGetName(obj, type);
			err = lasso.typeGetString(obj, val);
			cName = cTypes[i].getName();

			// A Lasso null leaves the argument null, so Method.invoke rejects it for a primitive
			// parameter.
			if (type.name().equalsIgnoreCase("null"))
			{
				continue;
			}
			else if (cName.startsWith("["))
			{
				//recursive case
				if (lasso.arrayGetSize(obj, iv) != 0)
				{
					continue;
				}

				if (cName.startsWith("[L"))
				{
					cName = cName.substring(2, cName.length()-1);
				}
				else
				{
					cName = cName.substring(1);
				}

				// Every nested element is given the same component class.
				Class tArray[] = new Class[iv.intValue()];

				try
				{
					Class tClass = Class.forName(cName);

					for (int y=0; y<iv.intValue(); y++)
					{
						tArray[y] = tClass;
					}

					// the method takes a typed array, such as String[]
					Object elements[] = LassoToJavaArray(lasso, obj, tArray);
					// The values are copied into a typed array because Method.invoke needs, for
					// example, a real String[] rather than an Object[].
					params[i] = Array.newInstance(tClass, elements.length);
					System.arraycopy(elements, 0, params[i], 0, elements.length);
				}
				catch (ClassNotFoundException e)
				{
					println("Couldn't load class "+cName);
				}
			}
			else if (cName.equals("java.lang.String"))
			{
				if (lasso.typeGetString(obj, val) == 0)
					params[i] = new String(val.name());
			}
			else if (cName.equals("java.lang.Integer") || cName.equals("int"))
			{
				if (lasso.typeGetInteger(obj, iv) == 0)
					params[i] = new Integer(iv.intValue());
			}
			else if (cName.equals("java.lang.Boolean") || cName.equals("boolean"))
			{
				if (lasso.typeGetBoolean(obj, iv) == 0)
					params[i] = new Boolean(iv.booleanValue());
			}
			else if (cName.equals("java.lang.Float") || cName.equals("float"))
			{
				if (lasso.typeGetDecimal(obj, fv) == 0)
					params[i] = new Float(fv.floatValue());
			}
			else if (cName.equals("java.lang.Long") || cName.equals("long"))
			{
				if (lasso.typeGetInteger(obj, iv) == 0)
					params[i] = new Long(iv.longValue());
			}
			else if (cName.equals("java.lang.Short") || cName.equals("short"))
			{
				if (lasso.typeGetInteger(obj, iv) == 0)
					params[i] = new Short(iv.shortValue());
			}
			else if (cName.equals("java.lang.Byte") || cName.equals("byte"))
			{
				if (lasso.typeGetInteger(obj, iv) == 0)
					params[i] = new Byte(iv.byteValue());
			}
			else if (cName.equals("java.lang.Double") || cName.equals("double"))
			{
				if (lasso.typeGetDecimal(obj, fv) == 0)
					params[i] = new Double(fv.doubleValue());
			}
			else if (cName.equals("java.lang.Character") || cName.equals("char"))
			{
				// Only the first character of the string is used.
				if (lasso.typeGetString(obj, val) == 0)
					params[i] = new Character(val.name().charAt(0));
			}
			else
			{
				lasso.setResultMessage("Connot convert parameter "+i+" to "+cTypes[i].getName());
				lasso.setResultCode(ERR_BAD_PARAM);
			}
		}

		return params;
	}

	/**
	 * Maps a Java class name to a Lasso type name. Arrays and ResultSet become array; primitives,
	 * descriptor letters and java.lang wrappers become boolean, integer, decimal, string or null.
	 * Any other name is returned unchanged, for example java.sql.Connection. An L-prefixed name
	 * loses its first and last characters, so Ljava.lang.Long; becomes integer.
	 */
	private static String mapJavaClassToLassoTypeName(String val)
	{
		//get the component type of a jdbc array object
		if (val.startsWith("[") || (val.equals("java.sql.ResultSet")))
		{
			return "array";
		}
		else if (val.startsWith("L"))
		{
			val = val.substring(1, val.length()-1);
		}

		//map primitive types to lasso types
		if (val.length() == 1)
		{
			if (val.equals("V"))
				return "null";
			else if (val.equals("Z"))
				return "boolean";
			else if (val.equals("I") || val.equals("S")
			   || val.equals("J") || val.equals("B"))
				return "integer";
			else if (val.equals("F") || val.equals("D"))
				return "decimal";
			else if (val.equals("C"))
				return "string";
		}
		else if (val.startsWith("java.lang."))
		{
			// These are suffix tests, so java.lang.StringBuilder matches none of them and is
			// returned unchanged.
			if (val.endsWith("String") || val.endsWith("StringBuffer"))
				return "string";
			else if (val.endsWith("Boolean"))
				return "boolean";
			else if (val.endsWith("Integer") ||
					 val.endsWith("Long") ||
					 val.endsWith("Byte") ||
					 val.endsWith("Short") )
					return "integer";
			else if (val.endsWith("Float") ||
					 val.endsWith("Double") ||
					 val.endsWith("Number") )
					return "decimal";
			else if (val.endsWith("Void"))
				return "null";
			else if (val.endsWith("Character"))
				return "string";
		}
		else
		{
			if (val.equals("void"))
				return "null";
			else if (val.equals("boolean"))
				return "boolean";
			else if (val.equals("int")   ||
					 val.equals("long")  ||
					 val.equals("short") ||
					 val.equals("byte"))
				return "integer";
			else if (val.equals("float") ||
					 val.equals("double"))
				return "decimal";
			else if (val.equals("char"))
				return "string";
		}

		return val;
	}

	/**
	allocLassoType

	Here we simply take a java object and return back a lasso type reference
	**/
	private LassoTypeRef allocLassoType(LassoCall lasso, String javaType, Object val)
	{
		LassoTypeRef newType = new LassoTypeRef();

		// == works here because mapJavaClassToLassoTypeName returns string literals, which Java
		// interns. A type name built at runtime would fall through to the string branch.
		if (javaType == "integer")
		{
			lasso.typeAllocInteger(newType, ((Number)val).longValue());
		}
		else if (javaType == "decimal")
		{
			lasso.typeAllocDecimal(newType, ((Number)val).doubleValue());
		}
		else if (javaType == "boolean")
		{
			lasso.typeAllocBoolean(newType, ((Boolean)val).booleanValue());
		}
		else if (javaType == "array")
		{
			// The element type comes from the array's class name without its leading '['. For
			// example, a long[] has class name [J, which gives J and then integer, and each
			// element is converted recursively.
			int len = Array.getLength(val);
			javaType = mapJavaClassToLassoTypeName(val.getClass().getName().substring(1));
			LassoTypeRef ary[] = new LassoTypeRef[len];

			// alloc a new type for each element
			for (int i=0; i<len; i++)
			{
				ary[i] = allocLassoType(lasso, javaType, Array.get(val, i));
			}

			if (lasso.typeAllocArray(newType, ary) == 0)
			{
				lasso.typeAllocReference(newType, newType);
			}
		}
		else if (javaType != "null")
		{
			// Any other type name is sent as val.toString(). For "null" the reference is left
			// unallocated.
			lasso.typeAllocString(newType, val.toString());
		}

		return newType;
	}

	/**
	returnJavaObject

	Here we simply take a java object and format it into a lasso type reference
	to be returned.
	**/
	private int returnJavaObject(LassoCall lasso, Object o)
	{
		LassoTypeRef value = null;
		int err = 0;

		// A null object returns 0 without setting any tag value.
		if (o != null)
		{
			// A ResultSet becomes an array of rows whose first row holds the column names. For
			// example, columns id and name with one row 1, Ann give [[id,name],[1,Ann]].
			if (RESULTSET_CLASS.isAssignableFrom(o.getClass()))
			{
				try
				{
					ResultSet rs = (ResultSet)o;
					ResultSetMetaData rsmd = rs.getMetaData();
					int i, colCount = rsmd.getColumnCount();
					LassoTypeRef array = new LassoTypeRef();
					LassoTypeRef current[] = new LassoTypeRef[colCount];

					for (i=0; i<current.length; i++)
					{
						current[i] = new LassoTypeRef();
						err = lasso.typeAllocString(current[i], rsmd.getColumnName(i+1));
					}

					int y, rowCount = 0;
					value = new LassoTypeRef();
					// This starts an empty outer array, and rows are then stored at indexes 0, 1,
					// 2 and so on.
					err = lasso.typeAllocArray(value, null);

					if ((err == 0) &&
						((err = lasso.typeAllocArray(array, current)) == 0) &&
						((err = lasso.typeAllocReference(array, array)) == 0) &&
						((err = lasso.arraySetElement(value, rowCount++, array)) == 0))
					{
						while (rs.next())
						{
							for (y=0; y<colCount; y++)
							{
								// The current references are refilled for each row. Only the last
								// column's allocation result decides whether the loop stops.
								err = lasso.typeAllocString(current[y], rs.getString(y+1));
							}

							if (err != 0)
							{
								break;
							}

							if ((err = lasso.typeAllocArray(array, current)) != 0)
							{
								break;
							}

							err = lasso.arraySetElement(value, rowCount++, array);
						}
					}

					// The result set is closed on every path that does not throw.
					rs.close();

					if (err == 0)
						lasso.typeAllocReference(value, value);
				}
				catch (SQLException e)
				{
					// On failure the result set is closed, the error is reported through
					// updateResultStatus, and no value is returned to the tag.
					System.err.println("Error converting ResultSet to array: "+e.getMessage());
					e.printStackTrace();
					err = updateResultStatus(lasso, e);
					try {((ResultSet)o).close();} catch (SQLException x) {}
				}
			}
			else
			{
				value = allocLassoType(lasso, mapJavaClassToLassoTypeName(o.getClass().getName()), o);
			}
		}

		if (err == 0 && value != null)
		{
			err = lasso.returnTagValue(value);
		}

		return err;
	}

	private int updateResultStatus(LassoCall lasso, SQLException ex)
	{
		int err = 0;

		// The message goes to the engine's result message and to its log. Debug mode also prints
		// every exception in the getNextException chain.
		if (ex != null)
		{
			StringBuffer errMessage;
			lasso.setResultMessage(new StringBuffer("JDBC Error: ").append(ex.getMessage()).toString());
			LassoCall.log(0, new StringBuffer("JDBC Error: ").append(ex.getMessage()).toString());

			err = ex.getErrorCode();
			if (err == 0) err = ERR_OTHER;	// a driver may give no code for a failure

			if (_debugging)
			{
				errMessage = new StringBuffer("[JDBC] ");

				do
				{
					errMessage.append("Message: ");
					errMessage.append(ex.getMessage()).append('\n');
					errMessage.append("SQLState: ");
					errMessage.append(ex.getSQLState()).append('\n');
					errMessage.append("ErrorCode: ");
					errMessage.append(ex.getErrorCode()).append('\n');

					//next exception in the chain
					ex = ex.getNextException();
				}
				while (ex != null);

				println(errMessage.toString());
			}
		}

		return err;
	}

	private void println(String message)
	{
		System.out.println(message);
	}

	/**
	 * Joins the java.sql.Date and java.sql.Time string forms in the local time zone into the form
	 * yyyy-mm-dd hh:mm:ss, as written to the driver table.
	 */
	public static String FormatAsSQLDate(Date date)
	{
		return new StringBuffer(new java.sql.Date(date.getTime()).toString())
				.append(' ')
				.append(new Time(date.getTime()).toString()).toString();
	}

	/**
	 * Maps a java.sql.Types code to the engine's type code. Types that are not listed, such as
	 * VARCHAR, give 0.
	 */
	private int sqlToLassoType(int sqlType)
	{
		int lassoType = 0;

		switch (sqlType)
		{
			// map all the integers
			case Types.BIT:
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.INTEGER:
			case Types.SMALLINT:
				lassoType = 0x6C6F6E67;	//long
				break;

			// binary types
			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.BLOB:
			case Types.CLOB:
				lassoType = 0x626C6F62;	//blob
				break;

			// strings
			case Types.LONGVARCHAR:
			case Types.CHAR:
				lassoType = 0x54455854;	//TEXT
				break;

			case Types.NULL:
				lassoType = 0x6E756C6C;	//null
				break;

			// decimals and floats
			case Types.DECIMAL:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:
				lassoType = 0x646F7562;	//doub
				break;

			// map SQL date/time data types to the lasso equivolent
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				lassoType = 0x44617465;	//Date
				break;

			case Types.OTHER:
			case Types.JAVA_OBJECT:
				lassoType = 0x4F424A5F;	//OBJ_
				break;

			case Types.ARRAY:
				lassoType = 0x61727279;	//arry
				break;

			case Types.REF:
				lassoType = 0x7265665F;	//ref_
				break;
		}
	return lassoType;
	}

	/**
	 * Appends the qualified target with a trailing space: the quoted data source name, the
	 * separator, an optional unquoted schema and separator, then the quoted table name. For
	 * example, quote ", separator ., data source sales, schema dbo and table orders give
	 * "sales".dbo."orders" followed by a space. On failure it returns false before appending
	 * anything.
	 */
	private boolean addTarget(LassoCall lasso, StringBuffer sqlQry)
	{
	    LassoValue dataSourceName = new LassoValue();
		LassoValue tableName = new LassoValue();
		int err = lasso.getTableName(tableName);

		if ((err != 0) || (tableName.data() == null) || (tableName.data().length() == 0))
		{
			return false;
		}
		else if ((err = lasso.getDataSourceName(dataSourceName, null, null)) != 0)
		{
			return false;
		}
		else if (dataSourceName.data() == null || dataSourceName.data().length() == 0)
		{
			return false;		//data_source name is required!
		}
		else
		{
			sqlQry.append(_QuoteCharacter).append(dataSourceName.data()).append(_RQ).append(_CatalogSeparator);
		}

		if (_SupportsSchemas)
		{
			LassoValue schema = new LassoValue();
			err = lasso.getSchemaName(schema);

			// The schema is chosen in the same order as getSchema: the engine's schema, then the
			// name from getDataHost's second argument, then _SchemaName.
			if ((err != 0) || (schema.data() == null) || (schema.data().length() == 0))
			{
				err = lasso.getDataHost(null, schema, null);

				if ((err == 0) && (schema.name() != null) && (schema.name().length() > 0))
				{
					sqlQry.append(schema.name());
				}
				else
				{
					sqlQry.append(_SchemaName);
				}
			}
			else
			{
				sqlQry.append(schema.data());
			}

			sqlQry.append(_CatalogSeparator);
		}

		sqlQry.append(_QuoteCharacter).append(tableName.data()).append(_RQ);
		sqlQry.append(' ');
		return true;
   	}

   	/**
   	 * Each case appends an operator followed by the escaped value in single quotes, with '%'
   	 * wildcards placed according to the case.
   	 */
   	private void addSearchField(StringBuffer sqlQry, LassoValue field, int op)
   	{
   		// appends the comparison selected by the operator code
		switch (op)
		{
			case 1095648288:
				sqlQry.append(" AND ");
				return;

			case 1330782240:
				sqlQry.append(" OR '").append(escapeValue(field.data())).append("'");
				return;

			case 1025515552:
				sqlQry.append(" = '").append(escapeValue(field.data())).append("'");
				return;

			case 1313821728:
				sqlQry.append(" <> '").append(escapeValue(field.data())).append("'");
				return;

			case 1042292768:
				sqlQry.append(" > '").append(escapeValue(field.data())).append("'");
				return;

			case 1044193312:
				sqlQry.append(" >= '").append(escapeValue(field.data())).append("'");
				return;

			case 560166003:
				sqlQry.append(" NOT LIKE '%").append(escapeValue(field.data())).append("%'");
				return;

			case 1701733491:
				sqlQry.append(" LIKE '%").append(escapeValue(field.data())).append("'");
				return;

			case 1010638880:
				sqlQry.append(" <= '").append(escapeValue(field.data())).append("'");
				return;

			case 1008738336:
				sqlQry.append(" < '").append(escapeValue(field.data())).append("'");
				return;

			case 1668247156:
				sqlQry.append(" LIKE '%").append(escapeValue(field.data())).append("%'");
				return;

			case 560097139:
				sqlQry.append(" NOT LIKE '").append(escapeValue(field.data())).append("%'");
				return;

			case 560295524:
				sqlQry.append(" NOT LIKE '%").append(escapeValue(field.data())).append("'");
				return;

			default:
				// An unlisted code, including 0, gives a prefix match such as LIKE 'abc%'.
				sqlQry.append(" LIKE '").append(escapeValue(field.data())).append("%'");
				return;
		}
   }

   /**
    * Appends WHERE, the quoted key name and "= ", then the value quoted by addSearchValue. It
    * returns false when the key name is empty. When the name is present but the value is empty,
    * the WHERE text has already been appended when false is returned.
    */
   private boolean addPrimaryKeySearch(LassoCall lasso, StringBuffer sqlQry)
   {
		LassoValue keyCol = new LassoValue();

		if ((lasso.getPrimaryKeyColumn(keyCol) != 0) ||
			(keyCol.name() == null) ||
			(keyCol.name().length() <= 0))
		{
			return false;
		}
		else
		{
			sqlQry.append(" WHERE ").append(_QuoteCharacter).append(keyCol.name())
				  .append(_RQ).append(" = ");
			if (keyCol.data() != null && keyCol.data().length() > 0)
			{
				addSearchValue(sqlQry, keyCol.data(), 1853189228);
				return true;
			}
		}

		return false;
   }

	/**
	 * Reports each column's name, nullability, type code and modifiability to the engine. Unlisted
	 * types default to text here, whereas sqlToLassoType gives 0.
	 */
	private void addColumnInfo(LassoCall lasso, ResultSetMetaData meta) throws SQLException
   	{
		//add info about this resultset to the result set...
		int i, type, numFields = meta.getColumnCount();
		int nullsOK = ResultSetMetaData.columnNullable;

		for (i=1; i<=numFields; i++)
		{
			switch (meta.getColumnType(i))
			{
				case Types.BIT:
				case Types.TINYINT:
				case Types.BIGINT:
				case Types.NUMERIC:
				case Types.INTEGER:
				case Types.SMALLINT:
					type = 0x6C6F6E67;	//long
					break;

				case Types.NULL:
					type = 0x6E756C6C;	//null
					break;

				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					type = 0x646F7562;	//doub
					break;

				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					type = 0x44617465;	//Date
					break;

				default:
					type = 0x54455854;	//TEXT
					break;
			}

			// Only columnNullable counts as nullable, so columnNullableUnknown is reported as not
			// nullable. Read-only columns get the first modifiability code and all others get the
			// second.
			lasso.addColumnInfo(meta.getColumnName(i),
								(meta.isNullable(i) == nullsOK)     ?
								1 /* yes      */ : 0 /* no        */,
								type,
								(meta.isReadOnly(i))                ?
								0x6E6D6F64 /* nmod     */ : 0x6E6F6E65 /* none      */);
		}
	}

	/**
	 * A null value is written as NULL without quotes, and an empty value as ''. The LIKE-style
	 * codes place '%' before the value, after it, or on both sides.
	 */
	private void addSearchValue(StringBuffer sqlQry, String value, int type)
	{
		//values are always quoted; the LIKE style operators add '%' wildcards
		if (value == null)
		{
			sqlQry.append("NULL");
			return;
		}
		else if (value.length() == 0)
		{
			sqlQry.append("''");
			return;
		}
		else if (type == 1701733491	||
				 type == 560295524	||
				 type == 1668247156	||
				 type == 560166003	||
				 type == 1650947956 ||
				 type == 560097139)
		{
			sqlQry.append("'");

			//leading wildcard
			if (type == 1701733491	||
				type == 560295524	||
				type == 1668247156	||
				type == 560166003)
			{
				sqlQry.append("%");
			}

			sqlQry.append(escapeValue(value));

			//trailing wildcard
			if (type == 1650947956	||
				type == 560097139	||
				type == 1668247156	||
				type == 560166003)
			{
				sqlQry.append("%");
			}

			sqlQry.append("'");
			return;
		}
		else
		{
			// This one code wraps the quoted value in parentheses, for example ('a').
			if (type == 543585400) sqlQry.append("(");
			sqlQry.append("'").append(escapeValue(value)).append("'");
			if (type == 543585400) sqlQry.append(")");
			return;
		}
	}

	private String escapeValue(String value)
	{
		//doubles quotes (and the escape character itself) using the driver's escape character
		if (value == null) return null;

		StringBuffer buf = new StringBuffer(value.length() + 8);

		for (int i=0; i<value.length(); i++)
		{
			char c = value.charAt(i);
			// With the default escape ', a'b becomes a''b. With a backslash escape, a'b becomes
			// a\'b and a\b becomes a\\b.
			if (c == '\'' || (_EscapeCharacter.length() == 1 && c == _EscapeCharacter.charAt(0)))
				buf.append(_EscapeCharacter);
			buf.append(c);
		}

		return buf.toString();
	}

	/**
	 * Appends * when there are no return columns. Otherwise it appends the quoted names separated
	 * by commas, and a column with an empty name still adds its comma.
	 */
	private void addReturnFields(LassoCall lasso, StringBuffer sqlQry)
	{
		IntValue num = new IntValue();
		lasso.getReturnColumnCount(num);

		if (num.intValue() == 0)
		{
			sqlQry.append("*");
			return;
		}

		int i, count = num.intValue();
		LassoValue returnCol = new LassoValue();

		for (i=0; i<count; i++)
		{
			if (lasso.getReturnColumn(i, returnCol) != 0)
					break;

			if (i > 0) sqlQry.append(",");
			if (returnCol.data().length() > 0)
				sqlQry.append(_QuoteCharacter).append(returnCol.data()).append(_RQ);
		}
	}

   	/**
   	 * ORDER BY is written once, before the first non-empty sort column, and sort type 1 adds DESC.
   	 * For example, name and then age with type 1 give ORDER BY name,age DESC. Reading stops at the
   	 * first sort column that fails.
   	 */
   	private void addSortOrder(LassoCall lasso, StringBuffer sqlQry)
   	{
		IntValue num = new IntValue();
		LassoValue data = new LassoValue();
		int i, count;

		lasso.getSortColumnCount(num);
		count = num.intValue();
		boolean first = false;

		for (i=0; i<count; i++)
		{
			if (lasso.getSortColumn(i, data) != 0)
				break;

			if (data.data() == null || data.data().length() <= 0)
				continue;

			if (!first)
			{
				sqlQry.append(" ORDER BY ");
				first = true;
			}
			else
			{
				sqlQry.append(",");
			}

			sqlQry.append(data.data());

			if (data.type() == 1)
				sqlQry.append(" DESC ");
		}
   	}

	/**
	 * Writes only the operator. For the two codes that give = and <>, a null value switches to IS
	 * and IS NOT so that addSearchValue's NULL forms valid SQL, for example x IS NULL.
	 */
	private void addOperator(StringBuffer sqlQry, int type, String value)
	{
		switch (type)
		{
			case 1025515552:
				if (value == null)
					sqlQry.append(" IS ");
				else sqlQry.append(" = ");
				return;

			case 1313821728:
				if (value == null)
					sqlQry.append(" IS NOT ");
				else sqlQry.append(" <> ");
				return;

			case 1042292768:
				sqlQry.append(" > ");
				return;

			case 1044193312:
				sqlQry.append(" >= ");
				return;

			case 1010638880:
				sqlQry.append(" <= ");
				return;

			case 1008738336:
				sqlQry.append(" < ");
				return;

			case 560166003:
			case 560295524:
			case 560097139:
				sqlQry.append(" NOT LIKE ");
				return;

			case 1668247156:
			case 1701733491:
			case 1650947956:
				sqlQry.append(" LIKE ");
				return;

			case 544107636:
				sqlQry.append(" IN ");
				return;

			case 560884852:
				sqlQry.append(" NOT IN ");
				return;

			default:
				sqlQry.append(" = ");
				return;
		}
	}

	/**
	 * Marker column names that open a group; case is ignored.
	 */
	private boolean ISOPBEGIN(String X)
	{
		return ((X.equalsIgnoreCase("opbegin")) ||
				(X.equalsIgnoreCase("operatorbegin")));
	}

	/**
	 * Marker column names that close a group; case is ignored.
	 */
	private boolean ISOPEND(String X)
	{
		return ((X.equalsIgnoreCase("opend")) ||
				(X.equalsIgnoreCase("operatorend")));
	}

	/**
	 * Builds a WHERE clause with nested groups from the input columns. A primary key with a value
	 * short-circuits to one equality test. Otherwise a leading opbegin entry carries the request's
	 * and/or. It is followed by each input column that has a value, uses one of the two null-aware
	 * codes, or is an opend marker. Groups are then written with parentheses, joined by AND or OR.
	 */
	private void addSearchCriteria(LassoCall lasso, StringBuffer sqlQry, int type)
	{
		IntValue iv = new IntValue();
		LassoValue fullCol = new LassoValue();
		int i, op, num = 0, pos = -1;
		int opStack[];
		LassoValue curr;

		//check for a primary key search
		lasso.getPrimaryKeyColumn(fullCol);

		if (fullCol.name() != null && fullCol.name().length() > 0 &&
			fullCol.data() != null && fullCol.data().length() > 0)
		{
			sqlQry.append(" WHERE ").append(_QuoteCharacter).append(fullCol.name())
				  .append(_RQ).append(" = '").append(escapeValue(fullCol.data())).append("'");
			return;
		}

		lasso.getInputColumnCount(iv);
		num = iv.intValue();
		if (num == 0) return;

		Vector validValues = new Vector(num);

		//get logical operator
		lasso.getLogicalOp(iv);
		op = iv.intValue();

		//op combinations
		LassoValue opBegin = new LassoValue("opbegin", null);
		if (op == 1330782240)
			opBegin.setData("or");
		else opBegin.setData("and");
		validValues.addElement(opBegin);

		for (i=0; i<num; i++)
		{
			// A column that cannot be read ends the method before any WHERE text is written.
			if (lasso.getInputColumn(i, fullCol) != 0)
				return;

			// opend markers get a placeholder value so the value test below keeps them.
			if (ISOPEND(fullCol.name()))
				fullCol.setData("something");

			if ((fullCol.data()) != null && (fullCol.data().length() > 0) ||
				(fullCol.type() == 1025515552) ||
				(fullCol.type() == 1313821728))
			{
				// An opend that directly follows an opbegin cancels an empty group: the opbegin is
				// removed and the opend is not added.
				if (i != 0 &&
					ISOPEND(fullCol.name()) &&
					ISOPBEGIN(((LassoValue)validValues.lastElement()).name()))
				{
					//get rid of the one we added before if opend op begin...
					validValues.setSize(validValues.size()-1);
				}
				else
				{
					validValues.addElement(fullCol);
				}
			}
		}

		// When only the leading opbegin remains, there are no criteria and no WHERE clause is
		// written.
		if ((num = validValues.size()) > 1)
		{
			sqlQry.append(" WHERE ");
			// Each stack entry is the joining operator of an open group, and pos is the index of
			// the top entry, starting at -1.
			opStack = new int[num];

			for (i=0; i<num; i++)
			{
				curr = (LassoValue)validValues.elementAt(i);

				if (ISOPBEGIN(curr.name()))
				{
					// opbegin with the data "not" opens "NOT (" and pushes the NOT code. The data
					// "and" or "or" opens a group with that operator, and any other data uses the
					// request's operator.
					if (curr.data().equalsIgnoreCase("not"))
					{
						sqlQry.append("NOT (");
						opStack[++pos] = 1313821728;
					}
					else
					{
						if (curr.data().equalsIgnoreCase("and"))
							opStack[++pos] = 1095648288;
						else if (curr.data().equalsIgnoreCase("or"))
							opStack[++pos] = 1330782240;
						else
							opStack[++pos] = op;

						sqlQry.append("(");
					}
				}
				else
				{
					if (ISOPEND(curr.name()))
					{
						sqlQry.append(")");
						pos--;
					}
					else
					{
						// For this one code the column name is not written before the operator.
						if (curr.type() != 543585400)
							sqlQry.append(curr.name());

						// A type other than this one overrides every criterion's own operator
						// code.
						if (type != 1853189228) curr.setType(type);
						addOperator(sqlQry, curr.type(), curr.data());
						addSearchValue(sqlQry, curr.data(), curr.type());
					}

					if ((i+1 < num) && (!ISOPEND(((LassoValue)validValues.elementAt(i+1)).name())))
					{
						// join with the nearest enclosing operator that is not a NOT
						int scan, top=pos;
						// Walks down past NOT entries to the nearest joining operator. For
						// example, a stack of AND under NOT gives AND. If every entry read is NOT,
						// the result is OR.
						int lastOp = opStack[top];

						for (scan=top-1; (scan >= 0) && (lastOp == 1313821728); scan--)
							lastOp = opStack[scan];

						if (lastOp != 1095648288)
							sqlQry.append(" OR ");
						else
							sqlQry.append(" AND ");
					}
				}
			}

			// Closes every group still open, including the leading one. For example, a = 1 and b =
			// 2 under AND give WHERE (a = '1' AND b = '2').
			for ( ; pos > -1; pos--)
				sqlQry.append(")");
		}
	}

	/**
	 * Only prints a banner line to standard output.
	 */
	public static void main(String[] args)
	{
		System.out.println("JDBCConnector for Lasso Professional 6, v1.2.1 (2/25/2003)");
	}
}
/* END JDBC CLASS */
