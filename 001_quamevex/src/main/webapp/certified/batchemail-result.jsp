<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Your items are confirmed">
<p>These items are recorded as yours:</p>
<table>
<tr><th>Title</th><th>Handle</th><th>First author</th><th>Public</th></tr>
<c:forEach items="${claim_bean_array}" var="claim">
<tr><td><c:out value="${claim.itemTitle}"/></td>
<td><a href="${pageContext.request.contextPath}/handle/${claim.itemHandle}"><c:out value="${claim.itemHandle}"/></a></td>
<td>${claim.firstAuthor ? 'yes' : 'no'}</td><td>${claim['public'] ? 'yes' : 'no'}</td></tr>
</c:forEach>
</table>
</q:layout>
