/*
 * Checks that the assertion text escapes XML special characters in attribute names, values and the
 * issuer, and writes characters outside ASCII as numeric references.
 */
package org.lorrorel.middleware.shibshim.attributes;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AttributeFormatterTest {
	@Test
	public void escapesNamesValuesAndIssuer () {
		Map attributes = new HashMap();
		attributes.put( "Shib-<Name>", Collections.singleton( "a&b \"caf\u00e9\"" ) );
		// The three strings end up in AuthenticationInstant, Issuer and Handle. IssueInstant gets
		// a value that the test does not check.
		String assertion = AttributeFormatter.formatAssertion( attributes, "2024-01-02T03:04:05.000Z", "https://x.org/?a=1&b=2", "h1" );

		assertTrue( assertion, assertion.startsWith( "<Assertion IssueInstant=\"" ) );
		assertTrue( assertion, assertion.contains( "AuthenticationInstant=\"2024-01-02T03:04:05.000Z\" Issuer=\"https://x.org/?a=1&amp;b=2\" Handle=\"h1\">" ) );
		assertTrue( assertion, assertion.endsWith( "<AttributeStatement><Attribute AttributeName=\"Shib-&lt;Name&gt;\">"
				+ "<AttributeValue>a&amp;b &quot;caf&#233;&quot;</AttributeValue></Attribute></AttributeStatement></Assertion>" ) );
	}
}
