/*
 * Stand-in for the host engine's SDK (not the engine itself): the interface
 * that a module loaded by the host implements.
 */
package com.cytetro.lassopro;

public interface LassoJavaModule
{
	void registerLassoModule();
}
