/*
 * Runs the filter against mock requests that share one session, as one browser would. An
 * unauthenticated page is redirected to the shim server. The local ACS post, built by a real
 * ACSServlet, stores the user in the session, and later requests reach the application with the
 * remote user and mapped headers. Login, logout, a changed signature and init without settings are
 * covered too. Each doFilter call gets a new chain, so chain.getRequest() is null exactly when the
 * last call did not pass the request on.
 */
package org.lorrorel.middleware.shibshim.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorrorel.middleware.shibshim.web.acs.ACSServlet;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * Drives the filter as the example web app's container does, with the
 * example's settings and the demo key set.
 */
public class ShibShimFilterTest
{
    /**
     * The shim server's ACS URL in the example settings. Every redirect the tests expect starts
     * with it.
     */
    private static final String ACS_URL = "http://localhost:8080/shibshim/acs";

    private static final String PROPERTIES = "/shibshimfilter.properties";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShibShimFilter filter = new ShibShimFilter();

    /**
     * One session spans all requests of a test, so a login from the ACS post is seen by the next
     * request.
     */
    private MockHttpSession session = new MockHttpSession();

    private MockFilterChain chain;

    @Before
    public void init() throws ServletException
    {
        filter.init(config(PROPERTIES));
    }

    private MockFilterConfig config(String propertiesFile)
    {
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("ShibShimFilterPropertiesFile", propertiesFile);
        return config;
    }

    private MockHttpServletRequest request(String method, String servletPath)
    {
        // The mock's server name stays localhost, so with port 8081 and context /app the requests
        // match the local ACS address named in the servlet's path info.
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/app" + servletPath);
        request.setContextPath("/app");
        request.setServletPath(servletPath);
        request.setServerPort(8081);
        request.setSession(session);
        return request;
    }

    private MockHttpServletResponse doFilter(MockHttpServletRequest request)
    {
        MockHttpServletResponse response = new MockHttpServletResponse();
        chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        return response;
    }

    /** The local ACS post that the shim server's form makes. */
    private MockHttpServletRequest acsPost() throws Exception
    {
        ACSServlet servlet = new ACSServlet();
        // No propertiesFile parameter is given, so the servlet runs on its default settings.
        servlet.init(new MockServletConfig());
        MockHttpServletRequest shim = new MockHttpServletRequest("GET", "/shibshim/acs/http/localhost:8081/app/shibshim-acs");
        shim.setPathInfo("/http/localhost:8081/app/shibshim-acs");
        shim.setParameter("target", "/index.jsp");
        shim.setRemoteUser("alice");
        // The test later expects this Referer, without its query, as config-issuer.
        shim.addHeader("Referer", "http://localhost:8081/app/index.jsp?x=1");
        shim.addHeader("Shib-EP-Affiliation", "member;staff");
        // The test expects the filter to drop this attribute, so no shib-ep-unmapped header
        // reaches the application.
        shim.addHeader("Shib-EP-Unmapped", "other");
        servlet.doGet(shim, new MockHttpServletResponse());

        MockHttpServletRequest post = request("POST", "/shibshim-acs");
        // Copies the three request attributes that the post page would put in its form into a POST
        // to the local ACS path.
        post.setParameter("target", (String) shim.getAttribute("target"));
        post.setParameter("assertion", (String) shim.getAttribute("assertion"));
        post.setParameter("signature", (String) shim.getAttribute("signature"));
        return post;
    }

    @Test
    public void protectRedirectsToTheShimServerUnlessNoSessionIsRequired() throws Exception
    {
        MockHttpServletRequest page = request("GET", "/index.jsp");
        page.setQueryString("x=1");
        // The target is the servlet path plus query, without the context path, URL encoded:
        // /index.jsp?x=1 becomes %2Findex.jsp%3Fx%3D1.
        assertEquals(ACS_URL + "/http/localhost:8081/app/shibshim-acs?target=%2Findex.jsp%3Fx%3D1",
            doFilter(page).getRedirectedUrl());
        assertNull(chain.getRequest());

        File file = folder.newFile();
        Files.write(file.toPath(), ("acsUrl=" + ACS_URL + "\nlocalAcsPath=/shibshim-acs\nsessionAttribute=shibshimUser\n"
            + "certFile=/server.crt\ncryptKeyFile=/crypt.key\nsessionRequired=false\n").getBytes());
        // Calling init on the same filter replaces its settings. With sessionRequired=false, a
        // request without a user goes on to the chain.
        filter.init(config(file.toURI().toString()));
        assertNull(doFilter(request("GET", "/index.jsp")).getRedirectedUrl());
        assertNotNull(chain.getRequest());
    }

    @Test
    public void theAppSeesTheUserAfterTheLocalACS() throws Exception
    {
        // The ACS post redirects to the context path plus the target, /app + /index.jsp, instead
        // of running the application.
        assertEquals("/app/index.jsp", doFilter(acsPost()).getRedirectedUrl());
        assertNull(chain.getRequest());

        doFilter(request("GET", "/index.jsp"));
        HttpServletRequest app = (HttpServletRequest) chain.getRequest();
        assertEquals("alice", app.getRemoteUser());
        // The remote user comes back both from getRemoteUser and as the EPPN header.
        assertEquals("alice", app.getHeader("EPPN"));
        assertEquals(2, Collections.list(app.getHeaders("affiliation")).size());
        assertTrue(Collections.list(app.getHeaders("affiliation")).containsAll(Arrays.asList("member", "staff")));
        assertTrue(Collections.list(app.getHeaderNames()).contains("affiliation"));
        assertNull(app.getHeader("shib-ep-unmapped"));

        UserAttributes user = (UserAttributes) session.getAttribute("shibshimUser");
        // config-application is scheme, host, port and context path. config-issuer is the Referer
        // without its query.
        assertEquals("http://localhost:8081/app/index.jsp", user.getHeader("config-issuer"));
        assertEquals("http://localhost:8081/app", user.getHeader("config-application"));
        assertNotNull(user.getHeader("config-handle"));
        assertNotNull(user.getHeader("config-authenticationinstant"));
        assertNotNull(user.getHeader("config-currenttime"));
    }

    @Test
    public void aChangedSignatureShowsTheErrorPage() throws Exception
    {
        MockHttpServletRequest post = acsPost();
        char[] signature = post.getParameter("signature").toCharArray();
        // Swaps one Base64 character for another, which changes the signature bytes but keeps the
        // text decodable.
        signature[10] = signature[10] == 'A' ? 'B' : 'A';
        post.setParameter("signature", new String(signature));

        MockHttpServletResponse response = doFilter(post);
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("signature failed to verify"));
        assertNull(response.getRedirectedUrl());
        assertNull(chain.getRequest());
    }

    @Test
    public void loginRedirectsToTheShimServer() throws Exception
    {
        MockHttpServletRequest other = request("GET", "/index.jsp");
        other.setServerName("other.example.org");
        doFilter(other);
        doFilter(acsPost());
        MockHttpServletRequest login = request("GET", "/login");
        // An absolute target inside the application is cut to its context-relative part, /page.
        login.setParameter("target", "http://localhost:8081/app/page");
        assertEquals(ACS_URL + "/http/localhost:8081/app/shibshim-acs?target=%2Fpage", doFilter(login).getRedirectedUrl());

        login.setParameter("force", "true");
        // With force, the redirect goes to the ACS URL with the full target as return, instead of
        // to a local ACS target.
        assertEquals(ACS_URL + "?return=http%3A%2F%2Flocalhost%3A8081%2Fapp%2Fpage", doFilter(login).getRedirectedUrl());

        login = request("GET", "/login");
        login.setParameter("target", "/page");
        assertEquals(ACS_URL + "/http/localhost:8081/app/shibshim-acs?target=%2Fpage", doFilter(login).getRedirectedUrl());

        // With no target, the target parameter is sent empty.
        assertEquals(ACS_URL + "/http/localhost:8081/app/shibshim-acs?target=", doFilter(request("GET", "/login")).getRedirectedUrl());
        assertNull(chain.getRequest());
        // After login the session's user has no attributes, so the user logged in by the ACS post
        // above is dropped.
        assertFalse(((UserAttributesImpl) session.getAttribute("shibshimUser")).hasAttributes());
    }

    @Test
    public void logoutInvalidatesTheSession() throws Exception
    {
        doFilter(acsPost());
        MockHttpServletRequest logout = request("GET", "/logout");
        logout.setParameter("target", "http://localhost:8081/app/");
        // Logout redirects with the target as return and invalidates the session.
        assertEquals(ACS_URL + "?return=http%3A%2F%2Flocalhost%3A8081%2Fapp%2F", doFilter(logout).getRedirectedUrl());
        assertTrue(session.isInvalid());
    }

    @Test
    public void initStopsWithoutItsSettings() throws Exception
    {
        // One config has no properties-file parameter and the other names an empty file. Both must
        // make init throw.
        MockFilterConfig[] configs = { new MockFilterConfig(), config(folder.newFile().toURI().toString()) };
        for (int i = 0; i < configs.length; i++)
        {
            try
            {
                new ShibShimFilter().init(configs[i]);
                fail("started without its settings");
            }
            catch (ServletException expected)
            {
            }
        }
    }
}
