/*
 * Stand-in for the host engine's SDK (not the engine itself): an integer that
 * the engine fills for the connector.
 */
package com.cytetro.lassopro;

public class IntValue
{
	long value;

	void set(long value) {this.value = value;}

	public int intValue() {return (int)value;}

	public long longValue() {return value;}

	public short shortValue() {return (short)value;}

	public byte byteValue() {return (byte)value;}

	public boolean booleanValue() {return value != 0;}
}
