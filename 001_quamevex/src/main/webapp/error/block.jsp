<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Access blocked">
<p>Access from your address is blocked.</p>
<p><c:out value="${message}" escapeXml="false"/></p>
</q:layout>
