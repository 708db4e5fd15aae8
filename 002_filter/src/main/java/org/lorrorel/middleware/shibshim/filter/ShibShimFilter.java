/*
 * Servlet filter that loads its settings once in init from a properties file named by a filter
 * init parameter. It then handles each request by creating a fresh FilterHandler and running it.
 * The settings include the ACS URL, local paths, session attribute name, attribute map and the
 * text of the certificate and key files. FilterHandler reads them through the getters on every
 * request. An ImmediateReturnException from the handler means it has already answered, so doFilter
 * just returns.
 */
package org.lorrorel.middleware.shibshim.filter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.lorrorel.middleware.shibshim.util.properties.PropertiesBundle;
import org.lorrorel.middleware.shibshim.util.properties.PropertiesBundleException;

public final class ShibShimFilter implements Filter
{
    /** Our logger */
    private static Logger log = Logger.getLogger(ShibShimFilter.class.getName());

    /**
     * Default passed for the timeout property, in seconds; init multiplies by MILLI_PER_SEC, so 60
     * becomes 60000.
     */
    private static final int DEFAULT_TIMEOUT = 60;
    
    private static final int MILLI_PER_SEC = 1000;
    
    /** The full URL to the shib-shim server */
    private String acsUrl;
    
    /** The name of the application */
    private String application;
    
    /** Attribute map */
    private Map attributeMap = new HashMap();
    
    /** Path to the ACS path, as given in the config file */
    private String localAcsPath;
    
    /** Path to the login redirect */
    private String loginRedirectPath;
    
    /** Path to the logout redirect */
    private String logoutRedirectPath;
    
    /** Remote user attribute */
    private String remoteUserAttribute;
    
    /** Name of the user attribute in the session */
    private String sessionAttribute;
    
    /** Flag indicating if session validation is required */
    private boolean sessionRequired;
    
    /** The contents of the server.crt file */
    private String shibShimServerCert;
    
    /** The contents of the crypt.key file */
    private String shibShimServerCryptKey;
    
    /** The session time out, used to determine if a re-verification is needed */
    private long timeout;
    
    /** Public getters */
    public String getAcsUrl() {
        return acsUrl;
    }
    
    public String getApplication() {
        return application;
    }
    
    /**
     * Overrides the configured application base; when it is null, FilterHandler derives one from
     * each request.
     */
    public void setApplication(String application)
    {
        this.application = application;
    }
    
    /**
     * Returns the filter's own map, not a copy; each new UserAttributesImpl receives this
     * instance.
     */
    public Map getAttributeMap() {
        return this.attributeMap;
    }
    
    public String getLocalAcsPath() {
        return localAcsPath;
    }

    public String getLoginRedirectPath() {
        return loginRedirectPath;
    }

    public String getLogoutRedirectPath() {
        return logoutRedirectPath;
    }

    public String getRemoteUserAttribute() {
        return remoteUserAttribute;
    }
    
    public String getSessionAttribute() {
        return sessionAttribute;
    }
    
    public boolean isSessionRequired()
    {
        return this.sessionRequired;
    }
    
    public String getShibShimServerCert() {
        return shibShimServerCert;
    }
    
    public String getShibShimServerCryptKey() {
        return shibShimServerCryptKey;
    }
    
    /**
     * In milliseconds, after the conversion in init.
     */
    public long getTimeout()
    {
        return this.timeout;
    }

    /**
     * Loads the filter configuration from the properties file named by the
     * ShibShimFilterPropertiesFile init parameter.
     */
    public void
        init(FilterConfig config) throws ServletException
    {
        String propertiesFile = config.getInitParameter("ShibShimFilterPropertiesFile");
        // An empty parameter counts as missing and fails init with a ServletException.
        if (propertiesFile != null && propertiesFile.length() > 0)
        {
            try
            {
                // Loads the named properties file into PropertiesBundle before the lookups below
                // read from it.
                PropertiesBundle.init(propertiesFile);
                
                // These lookups pass no default, unlike the later ones that pass null or a value.
                this.acsUrl = PropertiesBundle.getString("Assertion Consumer Service URL", "acsUrl");
                
                // Map entries are the properties read with the attributeMap. prefix.
                this.attributeMap = PropertiesBundle.getMap("attribute map", "attributeMap.");
                
                // The properties give file locations. readFile stores the file text itself, which
                // FilterHandler passes to the RSA check and the AES decryption.
                this.shibShimServerCert = readFile(PropertiesBundle.getString("server cert file", "certFile"));
                
                this.shibShimServerCryptKey = readFile(PropertiesBundle.getString("server encryption key file", "cryptKeyFile"));
                
                this.localAcsPath = PropertiesBundle.getString("local Assertion Consumer Service path", "localAcsPath");
                
                this.sessionAttribute = PropertiesBundle.getString("name of session attribute", "sessionAttribute");
                
                // Null leaves the application base to be derived per request in FilterHandler.
                this.application = PropertiesBundle.getString("application", "application", null);
               
                // With a null path, String.equals against the servlet path is false, so the
                // matching login or logout handling never triggers.
                this.loginRedirectPath = PropertiesBundle.getString("login redirect path", "loginRedirectPath", null);
                
                this.logoutRedirectPath = PropertiesBundle.getString("logout redirect path", "logoutRedirectPath", null);
                
                // Null makes RequestWrapper fall back to the container's remote user.
                this.remoteUserAttribute = PropertiesBundle.getString("remote user attribute", "remoteUserAttribute", null);
                
                // Defaults to true; only the exact lowercase text true enables it, so TRUE or yes
                // leave it off.
                this.sessionRequired = "true".equals(PropertiesBundle.getString("session required", "sessionRequired", "true"));
                
               // Seconds in the file, kept in milliseconds: 30 becomes 30000.
               this.timeout = PropertiesBundle.getInteger("session timeout", "timeout", DEFAULT_TIMEOUT) * MILLI_PER_SEC;
               

            }
            
            catch (PropertiesBundleException e)
            {
                // Wrapped so the container sees init fail.
                throw new ServletException(e);
            }

            log.debug("ShibShimFilter initialized");
        }
        else
        {
            // log that we didn't have the properties file configured
            log.fatal("No Shibboleth Shim filter properties file specified in filter parameters.");
            log.fatal("Use filter param ShibShimFilterPropertiesFile.");
            throw new ServletException("Incorrect configuration data supplied.");
        }
    }

    public void destroy()
    {
    }

    /**
     * Wrap or return the request as appropriate.
     */
    public void
        doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    {
        // A new handler is made per request because FilterHandler keeps per-request state in
        // fields. Its ImmediateReturnException is swallowed because the response has already been
        // answered.
        try
        {
            FilterHandler handler = new FilterHandler(req, res, chain, this);
            handler.filterRequest();
        }
        catch (ImmediateReturnException e)
        {
        }
    }

    private String readFile(String filename) throws ServletException
    {
        String text = null;
        
        try
        {
            URL resource = null;
            try
            {
                // A full URL is opened directly. Anything else is looked up as a resource through
                // PropertiesBundle's class: relative names resolve against that class's package,
                // and names starting with / resolve against the classpath root.
                resource = new URL(filename);
            }
            catch (MalformedURLException e)
            {
                // Then filename is a resource and not a full URL, so try using the bundle's resource locator
                resource = PropertiesBundle.class.getResource(filename);
            }
            // getResource returns null when nothing is found, which fails init.
            if (resource == null)
            {
                log.fatal("File could not be found at the specified location: " + filename);
                throw new ServletException("File could not be found at the specified location: " + filename);
            }
            
            // Reads with the platform default charset. Each line is rejoined with \n, so line
            // endings become \n and the text ends with one.
            BufferedReader reader = new BufferedReader(new InputStreamReader(resource.openStream()));
            StringBuffer textBuffer = new StringBuffer();
            String buffer = null;
            while((buffer = reader.readLine()) != null) textBuffer.append(buffer).append('\n');
            
            reader.close();
            
            text = new String(textBuffer);
        }
        catch (FileNotFoundException e)
        {
            throw new ServletException("File not found: " + filename, e);
        }
        catch (IOException e)
        {
            throw new ServletException("IOException reading file: " + filename, e);
        }
        
        return text;
    }
}
