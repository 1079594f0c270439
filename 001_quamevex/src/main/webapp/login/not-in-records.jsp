<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="No account">
<p>You have signed in, but you have no account in this repository. Please ask the administrator for one.</p>
</q:layout>
