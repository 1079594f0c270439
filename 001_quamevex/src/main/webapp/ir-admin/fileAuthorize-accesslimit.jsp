<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Access limits">
<c:if test="${not empty affected}"><p>Rows changed: ${affected}</p></c:if>
<table>
<tr><th>Id</th><th>Name</th><th>Description</th><th>IP range</th><th></th></tr>
<c:forEach items="${accesslimit_list}" var="al">
<tr><td>${al.ID}</td><td><c:out value="${al.name}"/></td><td><c:out value="${al.description}"/></td>
<td><c:out value="${al.IPStart} - ${al.IPEnd}"/></td>
<td><form action="${action}" method="post"><input type="hidden" name="id" value="${al.ID}"><input type="submit" name="submit_accesslimit_edit" value="Edit"></form>
<form action="${action}" method="post"><input type="hidden" name="itemlist" value="${al.ID}"><input type="submit" name="submit_accesslimit_del" value="Delete"></form></td></tr>
</c:forEach>
</table>
<form action="${action}" method="post">
<p>Delete several (comma-separated ids): <input type="text" name="itemlist"> <input type="submit" name="submit_accesslimit_del" value="Delete"></p>
</form>
<form action="${action}" method="post"><p><input type="submit" name="submit_accesslimit_new" value="New access limit"></p></form>
<p><a href="${action}">File access policies</a></p>
</q:layout>
