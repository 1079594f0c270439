<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Sign-in failed">
<p>Your sign-in could not be checked. Please try again later.</p>
<p><a href="${pageContext.request.contextPath}/sso-login">Sign in again</a></p>
</q:layout>
