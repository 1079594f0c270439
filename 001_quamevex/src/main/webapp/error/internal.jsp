<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Internal error">
<p>The server met an error; please try again later.</p>
</q:layout>
