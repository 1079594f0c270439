<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<fmt:message key="${requestScope.job}" var="title"/>
<q:layout title="${title}">
<form action="${pageContext.request.contextPath}/ir-admin/job" method="post">
<p><input type="radio" name="act" value="1" checked> <fmt:message key="jsp.index.generate.all"/></p>
<p><input type="radio" name="act" value="2"> <fmt:message key="jsp.index.generate.browse"/></p>
<p><input type="radio" name="act" value="3"> <fmt:message key="jsp.index.generate.dsindexer"/></p>
<p><input type="radio" name="act" value="5"> <fmt:message key="jsp.index.generate.parser"/></p>
<p>Locale of the notice: <input type="text" name="locale" value="${sessionScope.locale}"></p>
<p><input type="submit" value="Queue the job"></p>
</form>
</q:layout>
