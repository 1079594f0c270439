<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Sign-in not valid">
<p>The sign-in server does not know your session, or it has expired.</p>
<p><a href="${pageContext.request.contextPath}/sso-login">Sign in again</a></p>
</q:layout>
