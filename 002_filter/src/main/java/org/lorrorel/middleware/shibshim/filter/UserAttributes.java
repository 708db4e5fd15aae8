package org.lorrorel.middleware.shibshim.filter;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

/**
 * <code>UserAttributes</code> encapsulates the map of attributes returned by Shibboleth about user.
 */
public interface UserAttributes
{
    boolean containsKey(Object key) throws ClassCastException, NullPointerException;
    
    boolean containsValue(Object value) throws ClassCastException, NullPointerException;
    
    Set entrySet();
    
    Object get(Object key);

    /** Returns a request header as a String. 
     * @param name the name of the header being requested 
     * @return String representation of the header or null 
     */
    String getHeader(String name);

    /** Returns an enumeration of the header names. 
     * @return an Enumeration of Strings of header names 
     */ 
    Enumeration getHeaderNames();

    /** Returns an Enumeration of strings for all header values. 
     * @param name of the header in question 
     * @return Enumeration of Strings for all headers with the given name 
     */ 
    Enumeration getHeaders(String name);

    /**
     * Determine whether an attribute is mapped
     * @param attrName the attribute name
     * @return true if mapped; false otherwise
     */
    boolean isMappedAttribute(String attrName);

    boolean isEmpty();
 
    
    Set keySet();
 
    int size();

    Collection values();
}
