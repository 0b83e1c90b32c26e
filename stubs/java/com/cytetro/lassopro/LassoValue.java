/*
 * Stand-in for the host engine's SDK (not the engine itself): a named value
 * that the engine fills for the connector.
 */
package com.cytetro.lassopro;

public class LassoValue
{
	String	name;
	String	data;
	int		type;

	public LassoValue() {}

	public LassoValue(String name, String data)
	{
		this.name = name;
		this.data = data;
	}

	public String name() {return name;}

	public String data() {return data;}

	public int type() {return type;}

	public void setData(String data) {this.data = data;}

	public void setType(int type) {this.type = type;}

	public String toString() {return name+"="+data;}
}
