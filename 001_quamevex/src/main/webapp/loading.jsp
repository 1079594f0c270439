<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Loading">
<p>Searching, please wait...</p>
</q:layout>
