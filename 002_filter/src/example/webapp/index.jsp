<%@ page contentType="text/html; charset=UTF-8" import="java.util.Enumeration,org.lorrorel.middleware.shibshim.filter.UserAttributes" %>
<%!
    String escape(Object text)
    {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
%>
<html>
<head><title>ShibShim filter example</title></head>
<body>
<h1>Hello, <%= escape(request.getRemoteUser()) %></h1>
<h2>Request headers</h2>
<ul>
<%
    for (Enumeration names = request.getHeaderNames(); names.hasMoreElements(); )
    {
        String name = (String) names.nextElement();
        for (Enumeration values = request.getHeaders(name); values.hasMoreElements(); )
        {
%>
    <li><%= escape(name) %>: <%= escape(values.nextElement()) %></li>
<%
        }
    }
    UserAttributes user = (UserAttributes) session.getAttribute("shibshimUser");
%>
</ul>
<h2>Assertion</h2>
<ul>
    <li>config-issuer: <%= escape(user.getHeader("config-issuer")) %></li>
    <li>config-handle: <%= escape(user.getHeader("config-handle")) %></li>
</ul>
<p><a href="logout">Log out</a></p>
</body>
</html>
