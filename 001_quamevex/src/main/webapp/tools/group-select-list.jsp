<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}/tools/group-select-list"/>
<q:layout title="Groups">
<form action="${action}" method="post">
<p>Name starts with <input type="text" name="query_prefix" value="<c:out value='${query_prefix}'/>" size="10">
ends with <input type="text" name="query_suffix" value="<c:out value='${query_suffix}'/>" size="10">
holds <input type="text" name="query_match" value="<c:out value='${query_match}'/>" size="10">
sorted by <select name="sortby"><option value="name">name</option><option value="id" ${sortby == 0 ? 'selected' : ''}>id</option></select>
<input type="hidden" name="first" value="${first}">
<c:if test="${multiple}"><input type="hidden" name="multiple" value="true"></c:if>
<input type="submit" name="submit_query" value="Find"> <input type="submit" name="submit_showall" value="Show all"></p>
</form>
<c:if test="${groups != null}">
<table>
<tr><th>Id</th><th>Name</th></tr>
<c:forEach items="${groups}" var="g" begin="${first}"><tr><td>${g.ID}</td><td><c:out value="${g.name}"/></td></tr></c:forEach>
</table>
<c:if test="${empty groups}"><p>No group matches.</p></c:if>
</c:if>
</q:layout>
