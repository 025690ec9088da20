/*
 * Builds Versions from text split on a literal dot with FourPartVersionScheme. isOlderThan is
 * decided by the first differing component and is false for equal versions, and toStringUpTo(2)
 * keeps components 0 to 2.
 */
package com.ixtavik.hraa.system.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

	private static Version version(String text) {
		return new Version(text, "\\.", new FourPartVersionScheme());
	}

	@Test
	void olderIsDecidedByTheFirstComponentThatDiffers() {
		assertTrue(version("1.2.3.4").isOlderThan(version("1.2.3.5")));
		assertTrue(version("1.9.9.9").isOlderThan(version("2.0.0.0")));
		assertFalse(version("1.3.0.0").isOlderThan(version("1.2.9.9")));
		assertFalse(version("1.2.3.4").isOlderThan(version("1.2.3.4")));
		assertEquals("1.2.3", version("1.2.3.4").toStringUpTo(2));
	}
}
