/*
 * Sets up key material and an allowed host list once in init, then, for each GET or POST, turns
 * the caller's Shib- headers and remote user into an attribute map and has AttributeFormatter
 * build an XML assertion. The assertion is RSA-signed and AES-encrypted, both results are
 * Base64-encoded, and the destination taken from the path info is checked against the host list
 * before forwarding to post.jsp. Every failure on the way forwards to error.jsp instead. The three
 * fields are written only in init and read per request, so init must succeed first.
 */
package org.lorrorel.middleware.shibshim.web.acs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.doomdark.uuid.UUIDGenerator;
import org.lorrorel.middleware.shibshim.attributes.AttributeFormatter;
import org.lorrorel.middleware.shibshim.util.AESCrypt;
import org.lorrorel.middleware.shibshim.util.AESCryptException;
import org.lorrorel.middleware.shibshim.util.Base64;
import org.lorrorel.middleware.shibshim.util.RSASignature;
import org.lorrorel.middleware.shibshim.util.RSASignatureException;
import org.lorrorel.middleware.shibshim.util.TimeUtil;
import org.lorrorel.middleware.shibshim.util.properties.PropertiesBundle;
import org.lorrorel.middleware.shibshim.util.properties.PropertiesBundleException;

/**
 * This servlet performs the work and does all the processing necessary to
 * snarf up attributes, turn them into an assertion, and forward them along to
 * the target, with a signature and everything.
 */
public class ACSServlet extends HttpServlet {
	private static Logger log = Logger.getLogger( ACSServlet.class );
    /**
     * Holds the whole text of the key file, one newline per line, as produced by readFile.
     */
    private String privateKey = null;
    private String cryptKey = null;
    /**
     * Holds bare host entries, optionally with port, compared against the host part of the
     * destination URL.
     */
    private List filterHosts = null;

	/** @see javax.servlet.Servlet#init(javax.servlet.ServletConfig) */
	public void init (ServletConfig config) throws ServletException {
		MDC.put( "serviceId", "[Attr]  Core" );
		String propertiesLocation = config.getServletContext().getInitParameter( "propertiesFile" );
		if ( propertiesLocation == null ) {
			propertiesLocation = "/shibshim.properties";
		}
		try {
			PropertiesBundle.init( propertiesLocation );
			privateKey = readFile( PropertiesBundle.getString( "private key", "privateKey" ) );
			cryptKey = readFile( PropertiesBundle.getString( "encryption key", "cryptKey" ) );
			// The split trims whitespace around commas, so "a , b" gives ["a","b"]; whitespace
			// before the first or after the last entry is kept.
			filterHosts = Arrays.asList( PropertiesBundle.getString( "filter hosts", "filterHosts" ).split( "\\s*,\\s*" ) );
		} catch( PropertiesBundleException e ) {
			throw new ServletException( e );
		}
		log.info( "ACSServlet initialized." );
	}

	/** @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
	public void doGet (HttpServletRequest httpRequest, HttpServletResponse httpResponse)
		throws IOException, ServletException {
		handleRequest( httpRequest, httpResponse );
	}

	/** @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse) */
	public void doPost (HttpServletRequest httpRequest, HttpServletResponse httpResponse)
		throws IOException, ServletException {
		handleRequest( httpRequest, httpResponse );
	}
	
	public void handleRequest( HttpServletRequest request, HttpServletResponse response )
		throws IOException, ServletException {
		MDC.put( "serviceId", "[Attr]  " + UUIDGenerator.getInstance().generateRandomBasedUUID() );
		MDC.put( "remoteAddr", request.getRemoteAddr() );
		log.info( "Handling request" );
		try {
			// Taken at request time, so AuthenticationInstant is within milliseconds of the
			// IssueInstant set by the formatter.
			String lastAuthTime = TimeUtil.formatToGMT( new Date() );
			String url = request.getHeader( "Referer" );
			
			// Strip the query string from the referring URL
			if ( url != null ) {
				// Everything from the first question mark to the end is dropped, including any
				// fragment after it.
				url = url.replaceFirst( "\\?.*$", "" );
			}
			
			// getSession() creates a session when none exists, so the handle is always a session
			// id.
			String handle = request.getSession().getId();
					
			Map attributes = parseAttributes( request );
			
			// Format SAML.
			String assertion = AttributeFormatter.formatAssertion( attributes,
					lastAuthTime,
					url,
					handle );
			
			// Sign the SAML
			String signature = null;
			try {
				// The signature covers the plaintext assertion bytes in the platform default
				// charset, not the ciphertext.
				signature = Base64.encodeBytes( RSASignature.sign( assertion.getBytes(),
						privateKey ) );
			} catch ( RSASignatureException e ) {
				request.setAttribute( "errorText", "Unable to sign attribute assertion: " + e );
				request.getRequestDispatcher( "/WEB-INF/jsp/error.jsp" ).forward( request, response );
				// Returning right after the forward keeps later steps from writing to a response
				// already handed to the error page.
				return;
			}
			
			// Encrypt the SAML
			String base64CipherText = null;
			try {
				byte[] cipherText = AESCrypt.encrypt( assertion.getBytes(), cryptKey );
				base64CipherText = Base64.encodeBytes( cipherText );
			} catch (AESCryptException e) {
				request.setAttribute( "errorText", "Unable to encrypt attribute assertion: " + e );
				request.getRequestDispatcher( "/WEB-INF/jsp/error.jsp" ).forward( request, response );
				return;
			}
			
			// pass along
			String filterACS = request.getPathInfo();
			if ( filterACS == null ) {
				filterACS = "";
			} else {
				if ( filterACS.charAt( 0 ) == '/' ) {
					filterACS = filterACS.substring( 1 );
				}
				if ( filterACS.startsWith( "https/" ) ) {
					filterACS = filterACS.replaceFirst( "https/", "https://" );
				} else if ( filterACS.startsWith( "http/" ) ) {
					filterACS = filterACS.replaceFirst( "http/", "http://" );
				}
			}
			if ( filterACS.length() > 0 && !filterHosts.contains( filterACS.replaceFirst( "^https?://([^/]*).*$", "$1" ) ) ) {
				request.setAttribute( "errorText", "Not a filter host: " + filterACS );
				request.getRequestDispatcher( "/WEB-INF/jsp/error.jsp" ).forward( request, response );
				return;
			}
			request.setAttribute( "filterACS", filterACS );
			request.setAttribute( "target", request.getParameter( "target" ) );
			request.setAttribute( "assertion", base64CipherText );
			request.setAttribute( "signature", signature );
			request.getRequestDispatcher( "/WEB-INF/jsp/post.jsp" ).forward( request, response );	
		} finally {
			log.info( "Finished request" );
		}
	}

    /**
     * Make a Map of attributes from the request Headers (Shib-/Attribute)
     *
     * @param request - the servlet request
     * @return the attribute map
     */
	private Map parseAttributes( HttpServletRequest request ) {
		log.debug( "Parsing user attributes" );
		// Maps header names to Sets of Strings, the shape AttributeFormatter casts to.
		Map attributes = new HashMap();

		// Expose the authenticated remote user as the principal name attribute.
		if ( request.getRemoteUser() != null && request.getRemoteUser().length() > 0 ) {
			Set values = new HashSet();
			values.add( request.getRemoteUser() );
			// A request header with exactly this name would overwrite this entry in the loop
			// below.
			attributes.put( "Shib-EP-EduPersonPrincipalName", values );
		}
		
		Enumeration attributeEnum = request.getHeaderNames();
		while ( attributeEnum.hasMoreElements() ) {
			String attributeName = (String)attributeEnum.nextElement();
			// The prefix test is case-sensitive.
			if ( !attributeName.startsWith( "Shib-" ) ) {
				continue;
			}
			Set values = new HashSet();
			Enumeration valueEnum = request.getHeaders( attributeName );
			while ( valueEnum.hasMoreElements() ) {
				String value = (String)valueEnum.nextElement();
	
				// Split on unescaped semicolons
				value = value.replaceAll( "([^\\\\]);", "$1\0" );
				value = value.replaceAll( "\\\\;", ";" );
				String[] elements = value.split( "\0" );
				for ( int i = 0; i < elements.length; ++i ) {
					values.add( elements[ i ] );
				}
			}
			// Values repeated across several instances of one header collapse into one set entry.
			attributes.put( attributeName, values );
		}
		return attributes;
	}
	
	/**
	 * Reads an entire file and returns its contents as a String.
	 * 
	 * Supports files given as URLs and resources on the class path.
	 * 
	 * @param filename
	 *            Path to the file to read.
	 * @return String contents of the file.
	 */
	private String readFile( String filename )
		throws ServletException {
	
		String text = null;
		try {
			URL resource = null;
			try {
				// A string that is not a valid URL falls back to a class path lookup relative to
				// PropertiesBundle, absolute when it starts with '/'.
				resource = new URL( filename );
			} catch ( MalformedURLException e ) {
				resource = PropertiesBundle.class.getResource( filename );
			}
			if ( resource == null ) {
				log.fatal( "File could not be found at the specified location: " + filename );
				throw new ServletException( "File could not be found at the specified location: " + filename );
			}
			BufferedReader reader = new BufferedReader( new InputStreamReader( resource.openStream() ) );
			StringBuffer textBuffer = new StringBuffer();
			String buffer = null;
			 while( (buffer = reader.readLine()) != null ) {
				 // Each line gets '\n' appended, so CRLF endings become LF and the text always
				 // ends with a newline.
				 textBuffer.append( buffer ).append( '\n' );
			 }
			 reader.close();
			 text = new String( textBuffer );
		} catch( FileNotFoundException e ) {
			// FileNotFoundException must be caught before its superclass IOException to get its
			// own message.
			throw new ServletException( "File not found: " + filename, e );
		} catch( IOException e ) {
			throw new ServletException( "IOException reading file: " + filename, e );
		}
	
		return text;
	}
}
