<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Fields of a community">
<p><c:forEach items="${requestScope['dspace.communities']}" var="parent" varStatus="s"><c:if test="${!s.first}"> &gt; </c:if><c:out value="${parent.getMetadata('name')}"/></c:forEach>
(community ${community.ID})</p>
<table>
<tr><th>Field</th><th>Name</th><th>Description</th><th></th></tr>
<c:forEach items="${fields}" var="field">
<tr><td>${field.ID}</td><td><c:out value="${field.name}"/></td><td><c:out value="${field.description}"/></td>
<td><form action="${pageContext.request.contextPath}/ir-admin/field" method="post">
<input type="hidden" name="community_id" value="${community.ID}">
<input type="hidden" name="field_id" value="${field.ID}">
<input type="submit" name="submit_delete_field" value="Remove">
</form></td></tr>
</c:forEach>
</table>
<form action="${pageContext.request.contextPath}/ir-admin/field" method="post">
<input type="hidden" name="community_id" value="${community.ID}">
<input type="submit" name="submit_community_add_field" value="Add a field">
</form>
<p><a href="${pageContext.request.contextPath}/ir-admin/field">Other community</a></p>
</q:layout>
