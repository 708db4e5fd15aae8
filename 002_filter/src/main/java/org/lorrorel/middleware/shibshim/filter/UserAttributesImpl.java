package org.lorrorel.middleware.shibshim.filter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stores shibboleth attributes.  Implements the {@link java.util.Map}
 * interface with a {@link java.util.HashMap}.  The assertion sent by
 * the shibboleth module is parsed with a validating
 * {@link javax.xml.parsers.DocumentBuilderFactory} against a fixed DTD.
 */
public class UserAttributesImpl extends HashMap implements UserAttributes
{
	private static Logger  log = Logger.getLogger(UserAttributesImpl.class.getName());

	private static final int    INITIAL_CAPACITY = 5;
	/**
	 * This header is put in front of the incoming text, so that text must be the bare Assertion
	 * element with no XML declaration or DOCTYPE of its own. Either would then follow this DOCTYPE
	 * and fail to parse.
	 */
	private static final String DTD_TEXT =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
	"<!DOCTYPE  Assertion [\n" +
	"<!ELEMENT  Assertion (AttributeStatement)>\n" +
	"<!ATTLIST  Assertion\n" +
	"  IssueInstant CDATA #REQUIRED\n" +
	"  AuthenticationInstant CDATA #REQUIRED\n" +
	"  Issuer CDATA #REQUIRED\n" +
	"  Handle CDATA #REQUIRED>\n" +
	"<!ELEMENT  AttributeStatement (Attribute*)>\n" +
	"<!ELEMENT  Attribute (AttributeValue+)>\n" +
	"<!ATTLIST  Attribute\n" +
	"  AttributeName CDATA #REQUIRED>\n" +
	"<!ELEMENT  AttributeValue (#PCDATA | AttributeStatement)*>\n" +
	"]>\n";
	private static final String ATTRIBUTE_TAG = "Attribute";
	private static final String ATTRIBUTE_NAME_TAG = "AttributeName";
	private static final String ATTRIBUTE_VALUE_TAG = "AttributeValue";
	private static final String ASSERTION_TAG = "Assertion";
	private static final String ATTR_STMT_TAG = "AttributeStatement";

	private boolean       hasAttributes = false;
	private Map           attributeMap;

    /**
     * Create the map.
     *
     * @param attributeMap - map from shibboleth attribute names to
     *                       header names.
     */
	public UserAttributesImpl(Map attributeMap)
	{
		super();
		this.attributeMap = attributeMap;
	}

	/**
	 * Returns true if the name is one of the mapped header names.
	 *
	 * @param name - the header name.
	 *
	 */
	public boolean isMappedAttribute(String name)
	{
		// The name is lowercased, so it matches only if the mapped header names in attributeMap
		// are stored in lower case.
		return attributeMap.containsValue(name.toLowerCase());
	}

	/**
	 * Returns the first or only header for a name.
	 *
	 * @param name - The name of the header.
	 *
	 */
	public String getHeader(String name)
	{
		ArrayList list = null;
		name = name.toLowerCase();
		
		// Config entries hold a String while all other entries hold an ArrayList, so they must be
		// read before the list cast.
		if (name.startsWith("config-"))
		{
			return (String) get(name);
		}

		list = (ArrayList)get(name);
		log.debug("Got list = " + list + ", size = " + (list == null ? "?" : Integer.toString(list.size())));
		// A missing or empty list gives null.
		Object res = (list == null || list.size() == 0 ? null : list.get(0));
		// A map value is written out as text, e.g. {mail=x} gives <Assertion><Attribute
		// name="mail">x</Attribute></Assertion>.
		if(res instanceof HashMap)
		{
		    HashMap subMap = (HashMap)res;
		    Iterator itr = subMap.keySet().iterator();
		    String subTable = "<" + ASSERTION_TAG + ">";
		    while(itr.hasNext())
		    {
		        String subName = (String)itr.next();
		        subTable = subTable + "<" + ATTRIBUTE_TAG + " " + "name" + "=\"" + subName + "\">" + subMap.get(subName) + "</" + ATTRIBUTE_TAG + ">";
		    }
            subTable = subTable + "</" + ASSERTION_TAG + ">";
		    return subTable;
		}
		return (String)res;
	}
		
	/**
	 * Return the list of headers matching a given name.
	 *
	 * @param name - The name of the header.
	 *
	 */
	public Enumeration getHeaders(String name)
	{
		ArrayList list = null;
		name = name.toLowerCase();
		
		if (name.startsWith("config-"))
		{
			Vector res = new Vector();
			// An absent config key yields an enumeration holding one null.
			res.add(get(name));
			return res.elements();
		}

		list = (ArrayList)get(name);
		if (list == null)
		{
			return (new Vector()).elements();
		}
		
		// The list is copied, so later changes to the stored list do not reach the caller's
		// enumeration.
		return (new Vector(list)).elements();
	}

	/**
	 * Returns an enumerator over the header names.
	 */
	public Enumeration getHeaderNames()
	{
		// A copy of the keys is returned, so callers may change the map while enumerating.
		Vector v = new Vector();
		Iterator keys = keySet().iterator();
		String  key;

		while (keys.hasNext())
		{
			key = (String) keys.next();
			v.add(key);
		}
		return v.elements();
	}

	/**
	 * Predicate returning true if there are non-config attributes present.
	 */
	public boolean hasAttributes()
	{
		return hasAttributes;
	}

	/**
	 * Clears all of the user information, keeping the config entries.
	 */
	public void clearUserInfo()
	{
		Iterator keys = keySet().iterator();
		Vector keysToRemove = new Vector();
		String key;
		int track = 0;

		// concurrent mods make it so we have to make a separate list and empty that
		while (keys.hasNext())
		{
			key = (String) keys.next();
			if (!key.startsWith("config-"))
			{
				keysToRemove.add(key);
			}
		}

		for (; track < keysToRemove.size(); track++)
		{
			remove(keysToRemove.get(track));
		}

		hasAttributes = false;
	}


	/**
	 * Parse the information sent over by the shibboleth mod.
	 *
	 * @param userInfo - the information.
	 *
	 * @throws UserInfoException
	 */
	public void parseUserInfo(String userInfo) 
	throws UserInfoException
	{
		Document        doc = parseXmlFile(userInfo);
		Element         top;
		NamedNodeMap    assertionAttrs;
		Attr            attr;
		Node            attributeStatement;
		Node            attribute;
		String          nodeName;
		Node            value;
		Node            valueNode;
		String          valueNodeName;
		ArrayList       attrList;
		
		top = doc.getDocumentElement();
		// Any other root element leaves the map unchanged.
		if (top.getTagName().equals(ASSERTION_TAG))
		{
			// Process the attributes of the Assertion tag.
		    assertionAttrs = top.getAttributes();
			for (int i = 0; i < assertionAttrs.getLength(); i++)
			{
				attr = (Attr)assertionAttrs.item(i);
				// Assertion attributes are stored as plain Strings under a "config-" key, e.g.
				// IssueInstant becomes "config-issueinstant". They do not set hasAttributes, and
				// clearUserInfo keeps them.
				put("config-" + attr.getNodeName().toLowerCase(), attr.getNodeValue());
			}

			// Process the AttributeStatement, only if it is the sole child.
			attributeStatement = top.getFirstChild();
			if (attributeStatement != null)
			{
				if (attributeStatement.getNodeName().equals(ATTR_STMT_TAG) &&
						attributeStatement.getNextSibling() == null)
				{
    				for (attribute = attributeStatement.getFirstChild(); attribute != null; attribute = attribute.getNextSibling())
    				{
    					nodeName = attribute.getNodeName();
    					if (nodeName != null && nodeName.equals(ATTRIBUTE_TAG))
    					{
    						String attrName = ((Element)attribute).getAttribute(ATTRIBUTE_NAME_TAG);
    						// Incoming names are lowercased before lookup, so attributeMap keys
    						// must be stored in lower case or the attribute is always skipped.
    						if (!attributeMap.containsKey(attrName.toLowerCase()))
    						{
    							log.debug("Skipping incoming attribute \"" + attrName + "\"");
    						}
    						else
    						{
        						// This is only a starting size. The list grows to hold any number
        						// of values.
        						attrList = new ArrayList(INITIAL_CAPACITY);
        						for (value = attribute.getFirstChild(); value != null; value = value.getNextSibling())
        						{
        							valueNodeName = value.getNodeName();
        							if (valueNodeName != null && valueNodeName.equals(ATTRIBUTE_VALUE_TAG))
        							{
        								StringBuffer attrValue = new StringBuffer();
        								for (valueNode = value.getFirstChild(); valueNode != null; valueNode = valueNode.getNextSibling())
        								{
        									if (valueNode.getNodeName() != null && valueNode.getNodeName().equals(ATTR_STMT_TAG))
        									{
        										// A nested statement is turned back into XML text
        										// and joined with any sibling text of the same
        										// value.
        										attrValue.append(encodeAttributeStatement(valueNode));
        									}
        									else
        									{
        										attrValue.append(valueNode.getNodeValue());
        									}
        								}
        								// Values with no text are dropped, and only a stored
        								// non-empty value sets hasAttributes.
        								if (attrValue.length() > 0)
        								{
        									hasAttributes = true;
        									attrList.add(attrValue.toString());
        								}
        							}
        						}
        						// Add the attribute name/value pair under its mapped header name.
        						if (!attrList.isEmpty())
        						{
        						    log.debug("Saving attribute \"" + attributeMap.get(attrName.toLowerCase()) + "\" with value " + attrList);
        						    // If two Attribute elements map to the same header, the later
        						    // list replaces the earlier one.
        						    put(attributeMap.get(attrName.toLowerCase()), attrList);
        						}
    						}
    					}
    				}
				}
			}
		}
	}

	/**
	 * Parse the shib assertion.
	 *
	 * @see javax.xml.parsers.DocumentBuilderFactory.newInstance
	 * @see javax.xml.parsers.DocumentBuilder.parse
	 */
	private static Document parseXmlFile(String userInfo)
	throws UserInfoException
	{
		Document doc = null;
		
		try 
		{
			// Prepend the appropriate dtd to the user info.
			userInfo = DTD_TEXT + userInfo;
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			// validate against the prepended dtd
			factory.setValidating(true);
			// Validation needs only the internal DTD subset, so external entities and XInclude are
			// turned off.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			log.debug("User Info = \"" + userInfo + "\"");
			// The bytes are UTF-8 to match the encoding named in the prepended declaration.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(userInfo.getBytes("UTF-8"));
			// use the factory to create a document builder
			DocumentBuilder builder = factory.newDocumentBuilder();
			// use the builder to parse the xml and create the doc tree
			doc = builder.parse(inputStream);
			
		} 
		catch(SAXException e)
		{
		    log.debug("ShibShimFilter::parseXmlFile:Received a SAXException::"+ e.getMessage());
		    throw new UserInfoException("ShibShimFilter::parseXmlFile:Received a SAXException::"+e.getMessage());  	
		}
		catch(ParserConfigurationException e)
		{
		    log.debug("ShibShimFilter::parseXmlFile:Received a ParserConfigurationException::"+e.getMessage());	
		    throw new UserInfoException("ShibShimFilter::parseXmlFile:Received a ParserConfigurationException::"+e.getMessage());  	
		}
		catch(IOException e)
		{
		    log.debug("ShibShimFilter::parseXmlFile:Received a IOException::"+ e.getMessage());	
		    throw new UserInfoException("ShibShimFilter::parseXmlFile:Received an IOException::"+e.getMessage());  	
		}

		// Every parse failure throws above, so a returned document is never null.
		return doc;
	}


	/**
	 * Encode an AttributeStatement for a multi-valued attribute.
	 *
	 * @param attributeStatement - the attribute statement node to process.
	 * @return the encoded attribute statement.
	 */
	private StringBuffer encodeAttributeStatement(Node attributeStatement)
	{
	    StringBuffer result = new StringBuffer();
	    
	    // the passed attribute statement has already been validated
	    result.append("<" + ATTR_STMT_TAG + ">");
		for (Node attribute = attributeStatement.getFirstChild(); attribute != null; attribute = attribute.getNextSibling())
		{
			String nodeName = attribute.getNodeName();
			if (nodeName != null && nodeName.equals(ATTRIBUTE_TAG))
			{
				String attrName = ((Element)attribute).getAttribute(ATTRIBUTE_NAME_TAG);
				// Output has the form <AttributeStatement><Attribute
				// AttributeName="n"><AttributeValue>v</AttributeValue></Attribute></AttributeStatement>.
				// An Attribute is written even when all its values are empty.
				result.append("<" + ATTRIBUTE_TAG + " " + ATTRIBUTE_NAME_TAG + "=\"" + attrName + "\">");
				for (Node value = attribute.getFirstChild(); value != null; value = value.getNextSibling())
				{
					String valueNodeName = value.getNodeName();
					if (valueNodeName != null && valueNodeName.equals(ATTRIBUTE_VALUE_TAG))
					{
						StringBuffer attrValue = new StringBuffer();
						for (Node valueNode = value.getFirstChild(); valueNode != null; valueNode = valueNode.getNextSibling())
						{
							if (valueNode.getNodeName() != null && valueNode.getNodeName().equals(ATTR_STMT_TAG))
							{
							    // Recursion follows nested statements to any depth.
							    attrValue.append(encodeAttributeStatement(valueNode));
							}
							else
							{
							    attrValue.append(valueNode.getNodeValue());
							}
						}
						if (attrValue.length() > 0)
						{
						    result.append("<" + ATTRIBUTE_VALUE_TAG + ">");
						    result.append(attrValue.toString());
						    result.append("</" + ATTRIBUTE_VALUE_TAG + ">");
						}
					}
				}
				result.append("</" + ATTRIBUTE_TAG + ">");
			}
		}
		result.append("</" + ATTR_STMT_TAG + ">");
		
		return result;
	}
}
