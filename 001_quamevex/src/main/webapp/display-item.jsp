<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Item ${item.handle}">
<table>
<c:forEach var="m" items="${metadata}">
<tr><th><c:out value="${m[0]}"/></th><td><c:out value="${m[1]}"/></td></tr>
</c:forEach>
</table>
<h3>Files</h3>
<ul>
<c:forEach var="f" items="${files}"><li><c:out value="${f}"/></li></c:forEach>
</ul>
</q:layout>
