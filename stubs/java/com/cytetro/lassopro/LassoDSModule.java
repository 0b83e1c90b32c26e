/*
 * Stand-in for the host engine's SDK (not the engine itself): the base of a
 * data source module.
 */
package com.cytetro.lassopro;

public abstract class LassoDSModule implements LassoJavaModule
{
}
