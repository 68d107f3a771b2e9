/*
 * Checks that Website pads "ab" with spaces to width 5, on the left and on the right.
 */
package lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebsiteTest {

	@Test
	public void padsOnTheLeftAndOnTheRight() {
		assertEquals("   ab", Website.padLeft("ab", 5));
		assertEquals("ab   ", Website.padRight("ab", 5));
	}
}
