<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>ShibShim</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="<c:out value="${filterACS}"/>">
	<input type="hidden" name="target" value="<c:out value="${target}"/>"/>
	<input type="hidden" name="assertion" value="<c:out value="${assertion}"/>"/>
	<input type="hidden" name="signature" value="<c:out value="${signature}"/>"/>
	<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
