/*
 * Checks GMT formatting of local time fields under a fixed default zone.
 */
package org.lorrorel.middleware.shibshim.util;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

public class TimeUtilTest {
	@Test
	public void localTimeBecomesGMT () {
		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault( TimeZone.getTimeZone( "GMT+02:00" ) );
		try {
			// At GMT+2, local 10:20:30 is 08:20:30 GMT.
			assertEquals( "2024-03-05T08:20:30.000Z", TimeUtil.formatToGMT( "2024:3:5:10:20:30" ) );
			assertEquals( "1970-01-01T00:00:00.000Z", TimeUtil.formatToGMT( "0" ) );
		} finally {
			// The default zone is global to the JVM, so restoring it keeps it from leaking into
			// other tests.
			TimeZone.setDefault( saved );
		}
	}
}
