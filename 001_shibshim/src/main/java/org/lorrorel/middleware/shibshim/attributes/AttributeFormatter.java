package org.lorrorel.middleware.shibshim.attributes;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lorrorel.middleware.shibshim.util.TimeUtil;

/**
 * Prepares the attribute assertion to send to the service provider.
 */
public final class AttributeFormatter {
	
	private static Logger log = Logger.getLogger( AttributeFormatter.class );
	
	/** XML tag for the attribute statement wrapper. */
	private static final String XML_STMT_TAG = "AttributeStatement";
	
	/** XML tag for individual attributes. */
	private static final String XML_ATTR_TAG = "Attribute";
	
	/** XML attribute for attribute names. */
	private static final String XML_ATTRNAME_ATTR = "AttributeName";
	
	/** XML tag for attribute values. */
	private static final String XML_ATTRVAL_TAG = "AttributeValue";
	
	/** XML begin tag for the attribute statement. */
	private static final String XML_STMT_B_TAG = "<" + XML_STMT_TAG + ">";
	
	/** XML end tag for the attribute statement. */
	private static final String XML_STMT_E_TAG = "</" + XML_STMT_TAG + ">";

	/** XML end tag for an attribute. */
	private static final String XML_ATTR_E_TAG = "</" + XML_ATTR_TAG + ">";

	/** XML begin tag for an attribute value. */
	private static final String XML_ATTRVAL_B_TAG = "<" + XML_ATTRVAL_TAG + ">";
	
	/** XML end tag for an attribute value. */
	private static final String XML_ATTRVAL_E_TAG = "</" + XML_ATTRVAL_TAG + ">";


	/**
	 * Uses the given attributes and the metainformation about the session
	 * to form an assertion for the service provider.
	 * 
	 * @param attributes Shibboleth attribute group.
	 * @param lastAuthTime AuthenticationInstant attribute value.
	 * @param url Issuer attribute value.
	 * @param handle Handle attribute value.
	 * @return XML attribute assertion
	 */
	public static String formatAssertion(Map attributes, String lastAuthTime,
		String url, String handle) {
		
		String xmlClientInfo = assembleAttributes( attributes );
	
		if ( xmlClientInfo == null ) {
			xmlClientInfo = "";
		}
	
		String issueInstant = TimeUtil.formatToGMT( new Date() );
	
		StringBuffer assertion = new StringBuffer();
		assertion.append("<Assertion IssueInstant=\"");
		assertion.append( issueInstant );
		assertion.append( "\" AuthenticationInstant=\"" );
		assertion.append( lastAuthTime );
		assertion.append( "\" Issuer=\"" );
		assertion.append( xmlEncode( url ) );
		assertion.append( "\" Handle=\"" );
		assertion.append( handle );
		assertion.append( "\">" );
		assertion.append( xmlClientInfo );
		assertion.append( "</Assertion>" );
		
		return new String ( assertion );
	}

	
	/**
	 * Formats the attributes into an XML document.
	 * 
	 * @param attributes Attributes from the user's Shibboleth session.
	 * @return XML document containing the attributes.
	 */
	private static String assembleAttributes (Map attributes) {
		log.debug ("Retrieving user attributes");
	
		StringBuffer clientInfo = new StringBuffer();
		clientInfo.append(XML_STMT_B_TAG);
		// iterate over all attribute names
		for (Iterator keyIterator = attributes.keySet().iterator(); keyIterator.hasNext(); ) {
			String attributeName = (String) keyIterator.next();
	
			clientInfo.append("<").append(XML_ATTR_TAG);
			clientInfo.append(" ").append(XML_ATTRNAME_ATTR).append("=\"");
			clientInfo.append( xmlEncode( attributeName ) ).append("\">");
	
			// iterate over all values of each attribute
			for (Iterator valueIterator = ((Set) attributes.get(attributeName)).iterator(); valueIterator.hasNext(); )
			{
				String value = (String) valueIterator.next();
					clientInfo.append(XML_ATTRVAL_B_TAG);
					clientInfo.append( xmlEncode( value) );
					clientInfo.append(XML_ATTRVAL_E_TAG);
				}
	
				clientInfo.append(XML_ATTR_E_TAG);
		}
		clientInfo.append(XML_STMT_E_TAG);
		return clientInfo.toString();
	}

	/**
	 * XML encodes the input string.
	 * XML encoding ensures that parsed XML contains the originals text instead
	 * of part of the document.
	 * 
	 * @param input String to encode.
	 * @return XML encoded string.
	 */
	private static String xmlEncode (String input) {

		if (input == null || (input.length() == 0)) {
			return input;
		}

		char[] aInput = input.toCharArray();
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < aInput.length; i++) {
			if ((aInput[i] >= ' ') && (aInput[i] <= '~')) {
				if (aInput[i] == '&')
					result.append("&amp;");
				else if (aInput[i] == '<')
					result.append("&lt;");
				else if (aInput[i] == '>')
					result.append("&gt;");
				else if (aInput[i] == '\'')
					result.append("&apos;");
				else if (aInput[i] == '"')
					result.append("&quot;");
				else
					result.append(aInput[i]);
			} else
				result.append("&#" + (int) aInput[i] + ";");
		}

		return result.toString();
	}
}
