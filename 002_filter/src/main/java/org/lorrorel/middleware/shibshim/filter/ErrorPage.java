package org.lorrorel.middleware.shibshim.filter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Shows the filter's error page in place of the protected application.
 */
public class ErrorPage
{
    private static Logger log = Logger.getLogger(ErrorPage.class.getName());

    /**
     * Writes a short HTML page with the message, then returns to the container.
     *
     * @param response the response to write the page to
     * @param message the error message
     * @throws ImmediateReturnException always, so that the request goes no further
     */
    public static void
        displayErrorPage(ServletResponse response, String message) throws ImmediateReturnException
    {
        log.error("Error page: " + message);
        try
        {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html><head><title>Shibboleth Shim Error</title></head><body>");
            out.println("<h1>Shibboleth Shim Error</h1>");
            out.println("<p>" + escape(message) + "</p>");
            out.println("</body></html>");
            out.flush();
        }
        catch (IOException e)
        {
            log.error("Unable to write the error page: " + e);
        }
        throw new ImmediateReturnException();
    }

    private static String escape(String text)
    {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
