<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Integrity error">
<p>The request does not fit the data. Please start again.</p>
</q:layout>
