/*
 * Stand-in for the host engine's SDK (not the engine itself): one action of one
 * inline. The engine builds it from the inline's parameters, in order, and it
 * keeps what the connector answers for the engine to print and tests to read.
 */
package com.cytetro.lassopro;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits each inline parameter at its first '=' into a name and a value (no '=' leaves the value
 * null) and keeps them in order. The getters search that list case-insensitively, and many answer
 * -1728 when nothing matches. Typed values are plain Java objects held in a LassoTypeRef:
 * typeAllocArray and typeAllocMap copy the element values at the moment of the call, and a typed
 * parameter such as a,b,c becomes a list of strings. The connector's answers (columns, cloned
 * rows, counts, message, code and returned value) land in public fields for the caller to read.
 */
public class LassoCall
{
	/*** error constants ***/
	private static final int ERR_NOT_FOUND = -1728;

	/*** the host's operator codes ***/
	private static final int OP_AND = 1095648288;
	private static final int OP_OR = 1330782240;
	private static final int OP_BEGINS_WITH = 1650947956;

	private static final Map<String, Integer> OPERATORS = Map.ofEntries(
		Map.entry("eq", 1025515552), Map.entry("neq", 1313821728),
		Map.entry("gt", 1042292768), Map.entry("gte", 1044193312),
		Map.entry("lt", 1008738336), Map.entry("lte", 1010638880),
		Map.entry("cn", 1668247156), Map.entry("nct", 560166003),
		Map.entry("bw", OP_BEGINS_WITH), Map.entry("nbw", 560097139),
		Map.entry("ew", 1701733491), Map.entry("new", 560295524));

	private final List<LassoValue> params = new ArrayList<LassoValue>();

	/*** what the connector answers ***/
	public int answer;
	public int resultCode;
	public int numRowsFound;
	public String resultMessage;
	public Object returned;
	public final List<String> columns = new ArrayList<String>();
	public final List<int[]> columnTypes = new ArrayList<int[]>();
	public final List<String[]> rows = new ArrayList<String[]>();
	public final List<String> dataSourceResults = new ArrayList<String>();

	/**
	Constructor

	Takes the inline's parameters: -name=value, -name, name=value (a column) or a bare word.
	**/
	public LassoCall(List<String> args)
	{
		for (String arg : args)
		{
			int pos = arg.indexOf('=');
			params.add((pos < 0) ? new LassoValue(arg, null) : new LassoValue(arg.substring(0, pos), arg.substring(pos+1)));
		}
	}

	/*** reading the parameters ***/

	// the parameters of that name; null names the columns (name=value)
	private List<LassoValue> params(String name)
	{
		List<LassoValue> found = new ArrayList<LassoValue>();

		for (LassoValue p : params)
			if (p.name.equalsIgnoreCase(name) || (name == null && !p.name.startsWith("-") && p.data != null))
				found.add(p);

		return found;
	}

	String value(String name, String absent)
	{
		List<LassoValue> found = params(name);
		return (found.isEmpty() || found.get(0).data == null) ? absent : found.get(0).data;
	}

	// the value of the parameter offset places from p, when it has that name, else ""
	private String beside(LassoValue p, int offset, String name)
	{
		int i = params.indexOf(p) + offset;
		return (i >= 0 && i < params.size() && params.get(i).name.equalsIgnoreCase(name)) ? String.valueOf(params.get(i).data) : "";
	}

	private int find(String name, LassoValue v)
	{
		List<LassoValue> found = params(name);
		if (found.isEmpty()) return ERR_NOT_FOUND;
		v.data = found.get(0).data;
		return 0;
	}

	private int count(String name, IntValue iv)
	{
		iv.set(params(name).size());
		return 0;
	}

	private int number(String name, IntValue iv)
	{
		String value = value(name, null);
		if (value == null) return ERR_NOT_FOUND;
		iv.set(Long.parseLong(value.trim()));
		return 0;
	}

	public int getDataHost(LassoValue host, LassoValue auth)
	{
		return getDataHost(host, null, auth);
	}

	public int getDataHost(LassoValue host, LassoValue schema, LassoValue auth)
	{
		if (host != null)
		{
			host.name = value("-host", null);
			host.data = value("-port", "");
		}

		if (schema != null) schema.name = value("-schema", null);

		if (auth != null)
		{
			auth.name = value("-username", "");
			auth.data = value("-password", "");
		}

		return (value("-host", null) == null) ? ERR_NOT_FOUND : 0;
	}

	public int getDataSourceName(LassoValue db, LassoValue x, LassoValue y) {return find("-database", db);}

	public int getSchemaName(LassoValue v) {return find("-schema", v);}

	public int getTableName(LassoValue v) {return find("-table", v);}

	public int findTagParam(String name, LassoValue v) {return find(name, v);}

	public int getSkipRows(IntValue iv) {return number("-skiprecords", iv);}

	public int getMaxRows(IntValue iv) {return number("-maxrecords", iv);}

	public int getReturnColumnCount(IntValue iv) {return count("-returnfield", iv);}

	public int getReturnColumn(int i, LassoValue v)
	{
		List<LassoValue> found = params("-returnfield");
		if (i < 0 || i >= found.size()) return ERR_NOT_FOUND;
		v.data = found.get(i).data;
		return 0;
	}

	public int getSortColumnCount(IntValue iv) {return count("-sortfield", iv);}

	public int getSortColumn(int i, LassoValue v)
	{
		List<LassoValue> found = params("-sortfield");
		if (i < 0 || i >= found.size()) return ERR_NOT_FOUND;
		v.data = found.get(i).data;
		v.type = beside(found.get(i), 1, "-sortorder").equalsIgnoreCase("descending") ? 1 : 0;
		return 0;
	}

	public int getPrimaryKeyColumn(LassoValue v)
	{
		v.name = value("-keyfield", null);
		v.data = value("-keyvalue", null);
		return (v.name == null) ? ERR_NOT_FOUND : 0;
	}

	public int getLogicalOp(IntValue iv)
	{
		iv.set("or".equalsIgnoreCase(value("-operatorlogical", null)) ? OP_OR : OP_AND);
		return 0;
	}

	public int getInputColumnCount(IntValue iv) {return count(null, iv);}

	public int getInputColumn(int i, LassoValue v)
	{
		List<LassoValue> found = params(null);
		if (i < 0 || i >= found.size()) return ERR_NOT_FOUND;
		v.name = found.get(i).name;
		v.data = found.get(i).data;
		v.type = OPERATORS.getOrDefault(beside(found.get(i), -1, "-op").toLowerCase(), OP_BEGINS_WITH);
		return 0;
	}

	public int findInputColumn(String name, LassoValue v) {return tagParamIsDefined(name);}

	public int tagParamIsDefined(String name) {return params(name).isEmpty() ? ERR_NOT_FOUND : 0;}

	public int getTagParamCount(IntValue iv)
	{
		iv.set(params.size());
		return 0;
	}

	public int getTagParam(int i, LassoValue v)
	{
		if (i < 0 || i >= params.size()) return ERR_NOT_FOUND;
		v.name = params.get(i).name;
		v.data = params.get(i).data;
		return 0;
	}

	public int findTagParam2(String name, LassoTypeRef ref)
	{
		List<LassoValue> found = params(name);
		return found.isEmpty() ? ERR_NOT_FOUND : typed(found.get(0), ref);
	}

	public int getTagParam2(int i, LassoTypeRef ref)
	{
		return (i < 0 || i >= params.size()) ? ERR_NOT_FOUND : typed(params.get(i), ref);
	}

	// a parameter's value as a typed value: a,b,c is an array of strings, an empty item is null
	private int typed(LassoValue p, LassoTypeRef ref)
	{
		List<Object> items = null;

		if (p.data != null)
		{
			items = new ArrayList<Object>();
			if (p.data.length() > 0)
				for (String item : p.data.split(",", -1))
					items.add((item.length() == 0) ? null : item);
		}

		ref.value = items;
		return 0;
	}

	/*** typed values ***/

	private int alloc(LassoTypeRef ref, Object value)
	{
		ref.value = value;
		return 0;
	}

	public int typeAllocString(LassoTypeRef ref, String value) {return alloc(ref, value);}

	public int typeAllocInteger(LassoTypeRef ref, long value) {return alloc(ref, value);}

	public int typeAllocDecimal(LassoTypeRef ref, double value) {return alloc(ref, value);}

	public int typeAllocBoolean(LassoTypeRef ref, boolean value) {return alloc(ref, value);}

	public int typeAllocNull(LassoTypeRef ref) {return alloc(ref, null);}

	public int typeAllocReference(LassoTypeRef ref, LassoTypeRef target) {return alloc(ref, target.value);}

	// the handles are copied now: the connector reuses its refs afterwards
	public int typeAllocArray(LassoTypeRef ref, LassoTypeRef[] elements)
	{
		List<Object> list = new ArrayList<Object>();

		if (elements != null)
			for (LassoTypeRef element : elements)
				list.add(element.value);

		return alloc(ref, list);
	}

	public int typeAllocMap(LassoTypeRef ref, LassoTypeRef[] keys, LassoTypeRef[] values)
	{
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();

		for (int i=0; i<keys.length; i++)
			map.put(keys[i].value, values[i].value);

		return alloc(ref, map);
	}

	public int typeGetName(LassoTypeRef ref, LassoValue v)
	{
		Object o = ref.value;
		v.name = (o == null) ? "null" : (o instanceof String) ? "string" : (o instanceof Long) ? "integer" :
				(o instanceof Double) ? "decimal" : (o instanceof Boolean) ? "boolean" : (o instanceof List) ? "array" : "map";
		return 0;
	}

	public int typeGetString(LassoTypeRef ref, LassoValue v)
	{
		if (!(ref.value instanceof String)) return ERR_NOT_FOUND;
		v.name = (String)ref.value;
		return 0;
	}

	public int typeGetInteger(LassoTypeRef ref, IntValue iv)
	{
		try
		{
			iv.set((ref.value instanceof Long) ? (Long)ref.value : Long.parseLong((String)ref.value));
			return 0;
		}
		catch (RuntimeException e)
		{
			return ERR_NOT_FOUND;
		}
	}

	public int typeGetDecimal(LassoTypeRef ref, FloatValue fv)
	{
		try
		{
			fv.set((ref.value instanceof Double) ? (Double)ref.value : Double.parseDouble((String)ref.value));
			return 0;
		}
		catch (RuntimeException e)
		{
			return ERR_NOT_FOUND;
		}
	}

	public int typeGetBoolean(LassoTypeRef ref, IntValue iv)
	{
		Object o = ref.value;

		if ("true".equalsIgnoreCase(String.valueOf(o)) || "false".equalsIgnoreCase(String.valueOf(o)))
		{
			iv.set(Boolean.parseBoolean(String.valueOf(o)) ? 1 : 0);
			return 0;
		}

		return ERR_NOT_FOUND;
	}

	@SuppressWarnings("unchecked")
	private List<Object> array(LassoTypeRef ref)
	{
		return (ref.value instanceof List) ? (List<Object>)ref.value : null;
	}

	public int arrayGetSize(LassoTypeRef ref, IntValue iv)
	{
		if (array(ref) == null) return ERR_NOT_FOUND;
		iv.set(array(ref).size());
		return 0;
	}

	public int arrayGetElement(LassoTypeRef ref, int i, LassoTypeRef out)
	{
		List<Object> list = array(ref);
		if (list == null || i < 0 || i >= list.size()) return ERR_NOT_FOUND;
		return alloc(out, list.get(i));
	}

	public int arraySetElement(LassoTypeRef ref, int i, LassoTypeRef element)
	{
		List<Object> list = array(ref);
		if (list == null || i < 0 || i > list.size()) return ERR_NOT_FOUND;

		if (i == list.size())
			list.add(element.value);
		else
			list.set(i, element.value);

		return 0;
	}

	/*** the connector's answers ***/

	public int addColumnInfo(String name, int nullable, int type, int protection)
	{
		columns.add(name);
		columnTypes.add(new int[] {nullable, type, protection});
		return 0;
	}

	public int addResultRow(String[] row)
	{
		rows.add(row.clone());
		return 0;
	}

	public int setNumRowsFound(int count)
	{
		numRowsFound = count;
		return 0;
	}

	public int setResultMessage(String message)
	{
		resultMessage = message;
		return 0;
	}

	public int setResultCode(int code)
	{
		resultCode = code;
		return 0;
	}

	public int addDataSourceResult(String name)
	{
		dataSourceResults.add(name);
		return 0;
	}

	public int returnTagValue(LassoTypeRef ref)
	{
		returned = ref.value;
		return 0;
	}

	public static void log(int level, String message)
	{
		System.out.println("[log "+level+"] "+message);
	}
}
