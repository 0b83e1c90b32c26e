/*
 * Stand-in for the host engine's SDK (not the engine itself): a handle to one
 * engine value: null, a String, Long, Double, Boolean, a List (array) or a Map.
 */
package com.cytetro.lassopro;

public class LassoTypeRef
{
	Object value;

	public boolean isNull() {return value == null;}
}
