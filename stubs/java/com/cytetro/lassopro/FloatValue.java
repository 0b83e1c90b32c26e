/*
 * Stand-in for the host engine's SDK (not the engine itself): a decimal that
 * the engine fills for the connector.
 */
package com.cytetro.lassopro;

public class FloatValue
{
	double value;

	void set(double value) {this.value = value;}

	public float floatValue() {return (float)value;}

	public double doubleValue() {return value;}
}
