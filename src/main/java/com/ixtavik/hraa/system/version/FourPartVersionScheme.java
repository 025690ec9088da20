/*
 * Defines a version scheme with four numeric components, such as 1.2.3.4.
 */
package com.ixtavik.hraa.system.version;

public class FourPartVersionScheme implements VersionScheme
{
	@Override
	public int getComponentCount()
	{
		return 4;
	}
}
