<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Already registered">
<p>An account with your e-mail address exists already, but it may not log in. Please ask the administrator.</p>
</q:layout>
