<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Set your password">
<form action="${pageContext.request.contextPath}/register" method="post">
<input type="hidden" name="token" value="<c:out value="${param.token}"/>">
<p>Password: <input type="password" name="password"></p>
<p><input type="submit" value="Set password"></p>
</form>
</q:layout>
