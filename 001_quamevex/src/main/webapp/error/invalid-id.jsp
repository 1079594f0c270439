<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Invalid identifier">
<p>The identifier given is not valid.</p>
</q:layout>
