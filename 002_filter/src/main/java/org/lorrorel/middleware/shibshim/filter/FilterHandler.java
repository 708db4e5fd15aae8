/*
 * Handles one filtered request for ShibShimFilter. The constructor captures the request, response
 * and chain, plus any user attributes already stored in the session. filterRequest then runs its
 * steps in a fixed order. Requests to the configured login or logout path are redirected to the
 * shim server. Requests to the local ACS path have their encrypted, signed assertion decrypted,
 * verified and parsed into the session's attributes. Other requests go down the chain through a
 * RequestWrapper that exposes those attributes as headers. Each redirect ends in an
 * ImmediateReturnException, which unwinds out of filterRequest so no later step runs.
 */
package org.lorrorel.middleware.shibshim.filter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.lorrorel.middleware.shibshim.util.AESCrypt;
import org.lorrorel.middleware.shibshim.util.AESCryptException;
import org.lorrorel.middleware.shibshim.util.Base64;
import org.lorrorel.middleware.shibshim.util.RSASignature;
import org.lorrorel.middleware.shibshim.util.RSASignatureException;

public class FilterHandler
{
    private static Logger log = Logger.getLogger(FilterHandler.class.getName());
    
    /**
     * Port left out of a derived application name; any other port number is appended after a
     * colon.
     */
    private static final int DEFAULT_SSL_PORT = 443;
    
    private HttpServletRequest request;
    
    private HttpServletResponse response;
    
    private FilterChain chain;
    
    private ShibShimFilter filter;
    
    /**
     * Null until a session exists; the constructor only looks one up, and handleLogin or
     * filterRequest create it when needed.
     */
    private HttpSession session;
    
    /**
     * Shared with later requests through the session under the configured attribute name; stays
     * null until initializeAttributes creates it when no stored object was found.
     */
    private UserAttributesImpl attributes;
    
    /**
     * Base URL of the protected application; it is the default login target and the prefix that
     * makes relative login targets absolute.
     */
    private String application;
    
    public FilterHandler(ServletRequest req, ServletResponse res, FilterChain chain, ShibShimFilter filter) throws ImmediateReturnException
    {
        if (!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse))
        {
            ErrorPage.displayErrorPage(res, "The Shibboleth Shim filter only supports HTTP and HTTPS");
        }
        
        this.request = (HttpServletRequest) req;
        this.response = (HttpServletResponse) res;

        log.debug("ServletPath = \"" + this.request.getServletPath() + "\"");

        this.chain = chain;
        this.filter = filter;
        
        // derive the application name from the request if none is configured
        String application = filter.getApplication();
        if(application == null)
        {
            application = this.request.getScheme() + "://" + this.request.getServerName();
            if(this.request.getServerPort() != DEFAULT_SSL_PORT)
            {
                application += ":" + this.request.getServerPort();
            }
            application += this.request.getContextPath();
        }
        this.application = application;
        
        // getSession(false) reads attributes without creating a session; filterRequest creates one
        // later if still needed.
        this.session = this.request.getSession(false);
        if (this.session != null)
        {
            this.attributes = (UserAttributesImpl) this.session.getAttribute(filter.getSessionAttribute());
        }
    }

    public void filterRequest() throws ImmediateReturnException
    {
        // Login and logout run before any session is created and before ACS handling. When their
        // path matches they redirect and throw ImmediateReturnException, so the rest of this
        // method is skipped.
        handleLogin();
        
        handleLogout();
        
        if (this.session == null)
        {
            this.session = this.request.getSession(true);
        }
        
        // create if necessary
        initializeAttributes(false);

        handleACS();
        
        // Written on every request, replacing any earlier value.
        this.attributes.put("config-application", this.application);

        // get the current time in milliseconds.
        long currentTime = new Date().getTime();
        // get the verify time in milliseconds.
        long verifyTime = getIntConfigHeader("config-verifytime", 0);

        log.debug("Do we need to get user info");
        verifyUser(attributes.getHeader("handle"), currentTime, verifyTime);

        // With no user attributes and sessions required, the full current URL, query string
        // included, becomes the login target. The redirect path throws, so the steps below do not
        // run.
        if (!attributes.hasAttributes() && filter.isSessionRequired())
        {
            String url = request.getRequestURL().toString();
            String s = request.getQueryString();
            if (s != null)
            {
                url += "?" + s;
            }

            redirectToLogin(url);
        }

        if (attributes.hasAttributes())
        {
            // The previous request's currenttime becomes lasttime. Example: stored 1000 and now
            // 5000 give lasttime 1000 and currenttime 5000; the first authenticated request gets
            // both equal.
            long oldCurrentTime = getIntConfigHeader("config-currenttime", currentTime);
            attributes.put("config-lasttime", Long.toString(oldCurrentTime));
            attributes.put("config-currenttime", Long.toString(currentTime));
        }

        // An ACS request, whose assertion handleACS has just parsed, is sent on to its target
        // instead of down the chain.
        if (checkForACSPath())
        {
            redirectToTarget();
        }
        else
        {
            wrapRequest();
        }
    }

    /**
     * @throws ImmediateReturnException
     */
    private void redirectToTarget() throws ImmediateReturnException
    {
        // The target is made relative to the context path. With context /app, both page and /page
        // give /app/page; a missing target redirects to an empty URL.
        String url = this.request.getParameter("target");
        if (url == null)
        {
            url = "";
        }
        else
        {
            if (!url.startsWith("/"))
            {
                url = this.request.getContextPath() + "/" + url;
            }
            else
            {
                url = this.request.getContextPath() + url;
            }
        }
        generalShibShimRedirect(url);
    }

    /**
     * @throws ImmediateReturnException
     */
    private void wrapRequest() throws ImmediateReturnException
    {
        // Downstream filters and the servlet see the wrapper, so mapped user attributes appear as
        // headers and, if configured, as the remote user.
        RequestWrapper requestWrapper = new RequestWrapper(this.request, this.attributes, this.filter.getRemoteUserAttribute());
        try
        {
            this.chain.doFilter(requestWrapper, this.response);
        }
        catch (ServletException se)
        {
            ErrorPage.displayErrorPage(this.response, "Error protecting application: " + se);
        }
        catch (IOException ie)
        {
            ErrorPage.displayErrorPage(this.response, "Error protecting application: " + ie);
        }
    }

    private boolean checkForACSPath()
    {
        return this.request.getServletPath().equals(this.filter.getLocalAcsPath());
    }
    
    private void handleACS() throws ImmediateReturnException
    {
        if(!checkForACSPath()) return;
        
        // reset attribute information in the session
        this.attributes.clearUserInfo();
        
        // get user information from response
        log.debug("Trying to get user info");

        try
        {
            String userInfo = extractAndVerifyUserInfo();
            this.attributes.parseUserInfo(userInfo);
            // The raw assertion text is also kept under config-attributes.
            this.attributes.put("config-attributes", userInfo);
        }
        // If there's an exception, display the error page
        catch (UserInfoException e)
        {
            ErrorPage.displayErrorPage(this.response, e.getMessage());
        }

        log.debug("Back from getting user info");
    }

    private boolean checkForLoginPath()
    {
        return this.request.getServletPath().equals(this.filter.getLoginRedirectPath());
    }
    
    private void handleLogin() throws ImmediateReturnException
    {
        if(!checkForLoginPath()) return;

        if (this.session == null)
        {
            this.session = this.request.getSession(true);
        }
        
        // create if necessary
        initializeAttributes(true);

        String target = this.request.getParameter("target");
        if (target == null)
        {
            target = this.application;
        }
        else
        {
            try
            {
                // The target arrives URL-encoded; a decoding failure falls back to the application
                // base rather than aborting.
                target = URLDecoder.decode(target, "US-ASCII");
            }
            catch (IOException ie)
            {
                log.error("IOException encountered decoding target: " + ie);
                target = this.application;
            }
        }
        

        String force = this.request.getParameter("force");
        // Only a case-insensitive true forces login. That path sends the target as a return
        // parameter on the ACS URL instead of building an ACS path.
        if (force != null && force.equalsIgnoreCase("true"))
        {
            // force=true requests a forced login
            redirectToForceLogin(session.getId(), target);
        }
        else
        {
            redirectToLogin(target);
        }
    }

    private boolean checkForLogoutPath()
    {
        return this.request.getServletPath().equals(this.filter.getLogoutRedirectPath());
    }
    
    private void handleLogout() throws ImmediateReturnException
    {
        if(!checkForLogoutPath()) return;

        // The field is not reset after invalidation, but the redirect below ends the request, so
        // it is not used again.
        if (session != null)
        {
            session.invalidate();
        }
        
        String target = this.request.getParameter("target");
        // A null target is passed through, so redirectToLogout sends the bare ACS URL. A target
        // that fails to decode becomes an empty return value.
        if (target != null)
        {
            try
            {
                target = URLDecoder.decode(target, "US-ASCII");
            }
            catch (IOException ie)
            {
                log.error("IOException encountered decoding target: " + ie);
                target = "";
            }
        }
        redirectToLogout(target);
    }

    /**
     * Decides whether the user's authentication should be re-verified; currently always false.
     */
    private boolean isTimeToVerifyAuthentication(long currentTime, long verifyTime)
    {
        return false;
    }
    
    /**
     * Re-verifies the user's authentication when it is time to do so; currently does nothing
     * beyond that check.
     */
    private void
        verifyUser(String handle, long currentTime, long verifyTime) throws ImmediateReturnException
    {
        if(!isTimeToVerifyAuthentication(currentTime, verifyTime)) return;
    }
    
    // redirects the user to the shibshim server with the target
    // we want to return to at the end of the login
    protected void redirectToLogin(String url)
            throws ImmediateReturnException
    {
        String acs = filter.getAcsUrl();
        int start = 0;
        
        // Relative targets are resolved against the application base first so that a scheme and
        // host can be parsed.
        if(!url.startsWith("https://") && !url.startsWith("http://"))
        {
            // a relative target is within the application
            url = this.application + url;
        }
        if(url.startsWith("https://"))
        {
            acs += "/https/";
            start = "https://".length();
        } 
        else if(url.startsWith("http://"))
        {
            acs += "/http/";
            start = "http://".length();
        }

        int slash = url.indexOf('/', start);
        // No slash after the host means the URL holds only scheme and host, so the whole remainder
        // is used as the host part.
        if(slash < 0) slash = url.length();
        acs += url.substring(start, slash) + request.getContextPath() + filter.getLocalAcsPath();

        // The target sent to the ACS is what remains after scheme, host and context path are
        // stripped.
        String target = url.replaceFirst("^https?://[^/]+" + request.getContextPath(), "");

        log.debug("User info is still empty");
        try
        {
            // Encoded as US-ASCII; an unsupported-encoding error shows an error page instead of
            // redirecting.
            url = acs + "?target=" + URLEncoder.encode(target, "US-ASCII");
            generalShibShimRedirect(url);
        }
        catch (UnsupportedEncodingException e)
        {
            ErrorPage.displayErrorPage(response, "Got error attempting to log in");
        }
    }
    
    protected void redirectToForceLogin(String sessionId, String returnUrl)
            throws ImmediateReturnException
    {
        try
        {
            String url = filter.getAcsUrl() + "?"  + "return=" + URLEncoder.encode(returnUrl, "US-ASCII");
            generalShibShimRedirect(url);
        }
        catch (UnsupportedEncodingException e)
        {
            ErrorPage.displayErrorPage(response, "Got error attempting to log in");
        } 
    }
    
    protected void redirectToLogout(String returnUrl)
            throws ImmediateReturnException
    {
        try
        {
            String url = filter.getAcsUrl();
            if(returnUrl != null) 
            {
                url += "?return=" + URLEncoder.encode(returnUrl, "US-ASCII");
            }
            generalShibShimRedirect(url);
        }
        catch (UnsupportedEncodingException e)
        {
            ErrorPage.displayErrorPage(response, "Got error attempting to log out");
        } 
    }
    
    // handles the generic redirection to the shibshim server
    protected void generalShibShimRedirect(String url)
            throws ImmediateReturnException
    {
        // Ends by throwing ImmediateReturnException even when sendRedirect fails. This unwinds to
        // ShibShimFilter.doFilter, so nothing else runs for this request, including the filter
        // chain.
        try
        {
            log.debug("Redirecting to \"" + url + "\"");
            response.sendRedirect(url);
        }
        catch (IOException e)
        {
            // oh well
        }
        
        // immediate shutdown
        throw new ImmediateReturnException();
    }
    
    // decrypts the assertion, verifies its signature and returns the clear text;
    // shows the error page if either step fails
    protected String extractAndVerifyUserInfo() throws ImmediateReturnException
    {
        byte[] clearText = null;

        // decrypt the block with the AES key
        try
        {
            // assertion and signature are Base64 request parameters; the assertion is decrypted
            // with the key text the filter read from its key file.
            String base64CipherText = request.getParameter("assertion");
            byte cipherText[] = Base64.decode(base64CipherText);

            clearText = AESCrypt.decrypt(cipherText, filter.getShibShimServerCryptKey());
        }
        catch (AESCryptException e)
        {
            ErrorPage.displayErrorPage(response, "AES decrypt exception: " + e);
        }

        // verify the signature
        boolean status = false;
        try
        {
            String signature = request.getParameter("signature");
            byte sigBlock[] = Base64.decode(signature);
            // The signature is checked over the decrypted clear text against the configured server
            // certificate; status stays false if verification throws.
            status = RSASignature.verify(clearText, sigBlock, filter.getShibShimServerCert());
        }
        catch (RSASignatureException e)
        {
            ErrorPage.displayErrorPage(response, "RSA signature exception: " + e);
        }

        if (!status)
        {
            ErrorPage.displayErrorPage(response, "The Shibboleth Shim Server signature failed to verify");
        }

        // Bytes become text using the platform default charset.
        String assertion = new String(clearText);
        log.debug("assertion = \"" + assertion + "\"");

        return assertion;
    }

    /**
     * Read info from the session about a certain configuration parameter that is supposed to be an integer. Returns defaultValue if there
     * isn't a value in the session associated with this attribute.
     */
    private long
        getIntConfigHeader(String attr, long defaultValue) throws ImmediateReturnException
    {
        long value = defaultValue;

        // Values are stored as strings. Example: "30000" gives 30000, a missing key gives
        // defaultValue, and non-numeric text shows an error page.
        String text = (String) this.attributes.get(attr);
        if (text != null)
        {
            try
            {
                value = Long.parseLong(text);
            }
            catch (NumberFormatException e)
            {
                ErrorPage.displayErrorPage(response, e.getMessage());
            }
        }

        return value;
    }
    
    /**
     * Needs a non-null session, which both callers create beforehand.
     */
    private void initializeAttributes(boolean clearAttributes) throws ImmediateReturnException
    {
        if (this.attributes == null)
        {
            // create if necessary
            this.attributes = new UserAttributesImpl(this.filter.getAttributeMap());

            if (this.attributes == null)
            {
                log.error("Cannot create " + this.filter.getSessionAttribute() + " object");
                ErrorPage.displayErrorPage(this.response, "Unable to log in due to a system problem on the application's server");
            }

            // blast it into the session
            session.setAttribute(filter.getSessionAttribute(), this.attributes);
        }

        // Only handleLogin passes true; filterRequest keeps existing user info.
        if (clearAttributes)
        {
            this.attributes.clearUserInfo();
        }
    }
}
