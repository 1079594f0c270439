<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<fmt:message key="${titlekey}" var="title"/>
<q:layout title="${title}">
<p><fmt:message key="${messagekey}"><fmt:param value="${affected}"/></fmt:message></p>
</q:layout>
