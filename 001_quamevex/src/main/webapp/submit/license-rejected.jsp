<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Licence rejected">
<p>You did not grant the licence, so nothing was submitted.</p>
</q:layout>
