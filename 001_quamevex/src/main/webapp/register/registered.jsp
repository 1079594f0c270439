<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Password set">
<p>Your password is set. You can now log in with your e-mail address and password.</p>
<p><a href="${pageContext.request.contextPath}/sso-login">Log in</a></p>
</q:layout>
