package org.lorrorel.middleware.shibshim.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper
{
    private HttpServletRequest request;
    
    private UserAttributesImpl attributes;
    
    private String remoteUserAttribute;
    
    /**
     * Constructs an Http Request wrapper with User Attributes
     * 
     * @param request the incoming http request
     * @param attributes the user attributes exposed as headers
     * @param remoteUserAttribute the header used as remote user, or null
     */
    public RequestWrapper(HttpServletRequest request, UserAttributesImpl attributes, String remoteUserAttribute)
    {
        super(request);
        this.request = request;
        this.attributes = attributes;
        this.remoteUserAttribute = remoteUserAttribute;
    }

    /**
     * Returns a request header as a String
     * @param name the name of the header being requested
     * @return String representation of the header or null
     */ 
    public String getHeader(String name)
    {
        name = name.toLowerCase();
        if(this.attributes != null && name != null && this.attributes.isMappedAttribute(name))
        {
            return this.attributes.getHeader(name);
        }
        return this.request.getHeader(name);
    } 
  
    /**
     * Returns an enumeration of the header names
     * @return an Enumeration of Strings of header names
     */
    public Enumeration getHeaderNames()
    {
        Enumeration names = this.request.getHeaderNames();
        if(this.attributes != null)
        {
            Vector v = new Vector(Collections.list(names));

            for(Enumeration keys = this.attributes.getHeaderNames();
                keys.hasMoreElements(); )
            {
                String key = (String)keys.nextElement();
                if(this.attributes.isMappedAttribute(key) &&
                   !v.contains(key))
                {
                    v.add(key);
                }
            }
            
            names = v.elements();
        }

        return names;
    }

    /**
     * Returns an Enumeration of strings for all header values
     * @param name of the header in question
     * @return Enumeration of Strings for all headers with the given name
     */
    public Enumeration getHeaders(String name)
    {
        name = name.toLowerCase();
        if(this.attributes != null && name != null && this.attributes.isMappedAttribute(name))
        {
            return this.attributes.getHeaders(name);
        }
        return this.request.getHeaders(name);
    }
    
    /**
     * @see javax.servlet.http.HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser()
    {
        if(this.remoteUserAttribute != null)
        {
            return getHeader(remoteUserAttribute);
        }
        
        return this.request.getRemoteUser();
    }
}
