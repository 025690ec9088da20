/*
 * Holds a version as a fixed-size array of integers whose length comes from the scheme, parses and
 * prints it dot-separated, and compares two versions component by component.
 */
package com.ixtavik.hraa.system.version;

public class Version
{
	private final int[] components;
	private final VersionScheme scheme;

	public Version(VersionScheme scheme)
	{
		this.scheme = scheme;

		components = new int[scheme.getComponentCount()];
	}

	public Version(String version, String regex, VersionScheme scheme)
	{
		this.scheme = scheme;
		components = new int[scheme.getComponentCount()];

		// Only the first component-count pieces are read; fewer pieces throw an index exception
		// and non-numeric pieces a NumberFormatException.
		String[] split = version.split(regex);

		for (int i = 0; i < scheme.getComponentCount(); i++)
		{
			components[i] = Integer.parseInt(split[i]);
		}
	}

	public void setComponent(int component, int value)
	{
		// Indexes at or beyond the scheme's count are ignored.
		if (component < components.length)
		{
			components[component] = value;
		}
	}

	public int getComponent(int component)
	{
		// Out-of-range indexes yield -1.
		return components.length > component ? components[component] : -1;
	}

	public VersionScheme getScheme()
	{
		return scheme;
	}

	@Override
	public String toString()
	{
		String version = "";

		for (int i = 0; i < scheme.getComponentCount() - 1; i++)
		{
			version += components[i] + ".";
		}
		version += components[scheme.getComponentCount() - 1];

		return version;
	}

	public String toStringUpTo(int upTo)
	{
		String version = "";

		for (int i = 0; i < upTo; i++)
		{
			version += components[i] + ".";
		}
		version += components[upTo];

		return version;
	}

	public boolean isOlderThan(Version v)
	{
		boolean returnValue = false;
		// Versions from different scheme classes are never older; equal versions also return
		// false.
		if (v.getScheme().getClass() == scheme.getClass())
		{
			for (int i = 0; i < scheme.getComponentCount(); i++)
			{
				if (components[i] < v.getComponent(i))
				{
					returnValue = true;
					break;
				}
				if (components[i] > v.getComponent(i))
				{
					returnValue = false;
					break;
				}
			}
		}
		return returnValue;
	}
}
