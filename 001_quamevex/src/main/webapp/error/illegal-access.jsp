<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Illegal access">
<p>This page may not be reached this way.</p>
</q:layout>
