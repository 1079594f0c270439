<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Certificate required">
<p>This account must log in with a certificate.</p>
</q:layout>
