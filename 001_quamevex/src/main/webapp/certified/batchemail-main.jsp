<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Confirm your items">
<c:choose>
<c:when test="${empty author_name}">
<p>No items are waiting for this e-mail address and password.</p>
</c:when>
<c:otherwise>
<p>Items found under the name <c:out value="${author_name}"/>. Tick the items that are yours.</p>
<form action="${pageContext.request.contextPath}/certified/batchemail-result" method="post">
<input type="hidden" name="email" value="<c:out value='${email}'/>">
<input type="hidden" name="password" value="<c:out value='${password}'/>">
<h3>As first author</h3>
<table>
<tr><th></th><th>Title</th><th>Relation</th><th>Journal</th><th>Date</th></tr>
<c:forEach items="${main_author_list}" var="row">
<tr><td><input type="checkbox" name="chk_main" value="${row[0]}"></td><td><c:out value="${row[1]}"/></td><td><c:out value="${row[2]}"/></td><td><c:out value="${row[3]}"/></td><td><c:out value="${row[4]}"/></td></tr>
</c:forEach>
</table>
<h3>As co-author</h3>
<table>
<tr><th></th><th>Title</th><th>Relation</th><th>Journal</th><th>Date</th></tr>
<c:forEach items="${other_author_list}" var="row">
<tr><td><input type="checkbox" name="chk_other" value="${row[0]}"></td><td><c:out value="${row[1]}"/></td><td><c:out value="${row[2]}"/></td><td><c:out value="${row[3]}"/></td><td><c:out value="${row[4]}"/></td></tr>
</c:forEach>
</table>
<h3>Publishers' rules</h3>
<table>
${pubTableString}
</table>
<p><input type="submit" value="Confirm"></p>
</form>
</c:otherwise>
</c:choose>
</q:layout>
