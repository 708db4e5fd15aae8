/*
 * Loads a temporary properties file through a file URL and checks required, optional, whole-number
 * and prefixed lookups on the static bundle.
 */
package org.lorrorel.middleware.shibshim.util.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertiesBundleTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void requiredOptionalAndPrefixedKeys () throws Exception {
		File file = folder.newFile( "test.properties" );
		Files.write( file.toPath(), "name=value\ntimeout=30\nmap.a=1\nmap.b=2\nmapx=3\n".getBytes() );
		// The file URI parses as a URL, so no class path lookup is made. init replaces the static
		// settings for every caller in the JVM.
		PropertiesBundle.init( file.toURI().toString() );

		assertEquals( "value", PropertiesBundle.getString( "a name", "name" ) );
		try {
			PropertiesBundle.getString( "the missing thing", "missing" );
			fail( "missing key accepted" );
		} catch ( PropertiesBundleException e ) {
			// The message must name both the description and the key.
			assertTrue( e.getMessage(), e.getMessage().contains( "the missing thing" ) && e.getMessage().contains( "missing" ) );
		}
		assertEquals( "fallback", PropertiesBundle.getString( "optional", "missing", "fallback" ) );
		assertEquals( 30, PropertiesBundle.getInteger( "timeout", "timeout", 60 ) );
		assertEquals( 60, PropertiesBundle.getInteger( "timeout", "missing", 60 ) );

		Map expected = new HashMap();
		expected.put( "a", "1" );
		expected.put( "b", "2" );
		// The prefix includes the dot, so mapx=3 is left out and the kept keys lose their map.
		// start.
		assertEquals( expected, PropertiesBundle.getMap( "map", "map." ) );
	}
}
