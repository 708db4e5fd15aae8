<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>ShibShim Error</title></head>
<body>
<h1>ShibShim Error</h1>
<p><c:out value="${errorText}"/></p>
</body>
</html>
