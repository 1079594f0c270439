<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Not authorized">
<p>You may not do this. Log in as a user who may.</p>
</q:layout>
