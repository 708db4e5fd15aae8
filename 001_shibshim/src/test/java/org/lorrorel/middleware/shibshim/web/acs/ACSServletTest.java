/*
 * Drives the ACS servlet with Spring mocks. A request carrying a remote user and Shib- headers
 * should be forwarded to the post page with the filter's URL, the target, and a signed, encrypted
 * assertion, which the test decrypts and verifies with the class path key files. It also checks
 * the error page for a failed signature and for an unlisted host, and that init stops with a
 * message naming the missing setting or file.
 */
package org.lorrorel.middleware.shibshim.web.acs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.lorrorel.middleware.shibshim.util.CryptTest.read;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorrorel.middleware.shibshim.util.AESCrypt;
import org.lorrorel.middleware.shibshim.util.Base64;
import org.lorrorel.middleware.shibshim.util.RSASignature;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class ACSServletTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MockServletContext context = new MockServletContext();
	private ACSServlet servlet = new ACSServlet();

	/** Writes settings to a file and returns its URL. */
	private String settings (String properties) throws Exception {
		File file = folder.newFile();
		Files.write( file.toPath(), properties.getBytes() );
		return file.toURI().toString();
	}

	/**
	 * The settings file goes in as the propertiesFile init parameter of the shared context. Tests
	 * that skip this run on the servlet's default settings.
	 */
	private void init (String propertiesFile) throws ServletException {
		context.addInitParameter( "propertiesFile", propertiesFile );
		servlet.init( new MockServletConfig( context ) );
	}

	private void assertInitStops (String propertiesFile, String named) {
		try {
			init( propertiesFile );
			fail( "started without " + named );
		} catch ( ServletException e ) {
			assertTrue( e.getMessage(), e.getMessage().contains( named ) );
		}
	}

	private MockHttpServletRequest acsRequest () {
		MockHttpServletRequest request = new MockHttpServletRequest( context, "GET", "/shibshim/acs/https/localhost:8081/ctx/acs" );
		request.setPathInfo( "/https/localhost:8081/ctx/acs" );
		request.setParameter( "target", "/page?x=1" );
		request.setRemoteUser( "alice" );
		// The test expects one attribute value per semicolon here, member and staff.
		request.addHeader( "Shib-EP-Affiliation", "member;staff" );
		// In Java this is a\;b. The backslash keeps the semicolon, so the test expects the single
		// value a;b.
		request.addHeader( "Shib-Note", "a\\;b" );
		// The test expects this header to stay out of the assertion.
		request.addHeader( "Accept", "text/html" );
		return request;
	}

	@Test
	public void postsSignedEncryptedAssertionToTheFilter () throws Exception {
		servlet.init( new MockServletConfig( context ) );
		MockHttpServletRequest request = acsRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet( request, response );

		assertEquals( "/WEB-INF/jsp/post.jsp", response.getForwardedUrl() );
		assertEquals( "https://localhost:8081/ctx/acs", request.getAttribute( "filterACS" ) );
		assertEquals( "/page?x=1", request.getAttribute( "target" ) );
		// Reverses the servlet's steps: Base64 text to bytes, then AES decryption, then
		// verification of the signature over the clear text.
		byte[] clearText = AESCrypt.decrypt( Base64.decode( (String) request.getAttribute( "assertion" ) ), read( "/crypt.key" ) );
		assertTrue( RSASignature.verify( clearText, Base64.decode( (String) request.getAttribute( "signature" ) ), read( "/server.crt" ) ) );
		String assertion = new String( clearText );
		assertTrue( assertion, assertion.contains( "<Attribute AttributeName=\"Shib-EP-EduPersonPrincipalName\"><AttributeValue>alice</AttributeValue></Attribute>" ) );
		assertTrue( assertion, assertion.contains( "<AttributeValue>member</AttributeValue>" ) );
		assertTrue( assertion, assertion.contains( "<AttributeValue>staff</AttributeValue>" ) );
		assertTrue( assertion, assertion.contains( "<Attribute AttributeName=\"Shib-Note\"><AttributeValue>a;b</AttributeValue></Attribute>" ) );
		assertFalse( assertion, assertion.contains( "Accept" ) );
	}

	@Test
	public void showsTheErrorPageWhenSigningFails () throws Exception {
		// privateKey names a certificate, which sign cannot read as a PKCS#8 key. filterHosts
		// lists the request's host, so the host check passes and signing is reached.
		init( settings( "privateKey=/server.crt\ncryptKey=/crypt.key\nfilterHosts=localhost:8081\n" ) );
		MockHttpServletRequest request = acsRequest();
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doPost( request, response );

		assertEquals( "/WEB-INF/jsp/error.jsp", response.getForwardedUrl() );
		assertTrue( ( (String) request.getAttribute( "errorText" ) ).startsWith( "Unable to sign attribute assertion" ) );
	}

	@Test
	public void refusesAHostThatIsNoFilterHost () throws Exception {
		servlet.init( new MockServletConfig( context ) );
		MockHttpServletRequest request = acsRequest();
		// Only the path info changes, so the host alone decides the refusal.
		request.setPathInfo( "/https/other.example.org/ctx/acs" );
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.doGet( request, response );

		assertEquals( "/WEB-INF/jsp/error.jsp", response.getForwardedUrl() );
		// No assertion attribute is set for the unlisted host.
		assertNull( request.getAttribute( "assertion" ) );
	}

	@Test
	public void initStopsOnAMissingFileOrKey () throws Exception {
		// Each case expects a ServletException whose message names the missing file or key.
		assertInitStops( "/missing.properties", "/missing.properties" );
		assertInitStops( settings( "privateKey=/missing.key\ncryptKey=/crypt.key\n" ), "/missing.key" );
		// There is no cryptKey entry, so the error must name that key.
		assertInitStops( settings( "privateKey=/server.key\n" ), "cryptKey" );
	}
}
