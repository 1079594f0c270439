<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<fmt:message key="${requestScope.job}" var="title"/>
<q:layout title="${title}">
<p>The job "${title}" is queued; you get an e-mail when it has run.</p>
<p><a href="${pageContext.request.contextPath}/ir-admin/job?act=4">Jobs</a></p>
</q:layout>
