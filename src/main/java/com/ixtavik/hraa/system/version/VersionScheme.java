/*
 * Interface with a single method returning a component count as an int.
 */
package com.ixtavik.hraa.system.version;

public interface VersionScheme
{
	int getComponentCount();
}
