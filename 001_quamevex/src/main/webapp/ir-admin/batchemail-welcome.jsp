<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Batch e-mail certification">
<form action="${pageContext.request.contextPath}/ir-admin/batchemail" method="post">
<p>E-mail: <input type="text" name="email" value="<c:out value='${email}'/>">
Password (optional): <input type="text" name="password">
<input type="submit" value="Show the items"></p>
</form>
<c:if test="${not empty email and empty author_name}"><p>No certification is found for <c:out value="${email}"/>.</p></c:if>
<c:if test="${not empty email and not empty author_name}">
<p>Items found under the name <c:out value="${author_name}"/>. Tick the items that are the author's, and say whether each is public.</p>
<form action="${pageContext.request.contextPath}/ir-admin/batchemail" method="post">
<input type="hidden" name="emailConfirm" value="<c:out value='${email}'/>">
<h3>As first author</h3>
<table>
<tr><th></th><th>Title</th><th>Relation</th><th>Journal</th><th>Date</th><th>Public</th></tr>
<c:forEach items="${main_author_list}" var="row">
<tr><td><input type="checkbox" name="chk_main" value="${row[0]}"></td><td><c:out value="${row[1]}"/></td><td><c:out value="${row[2]}"/></td><td><c:out value="${row[3]}"/></td><td><c:out value="${row[4]}"/></td>
<td><input type="radio" name="rad_main_${row[0]}" value="yes"> yes <input type="radio" name="rad_main_${row[0]}" value="no" checked> no</td></tr>
</c:forEach>
</table>
<h3>As co-author</h3>
<table>
<tr><th></th><th>Title</th><th>Relation</th><th>Journal</th><th>Date</th><th>Public</th></tr>
<c:forEach items="${other_author_list}" var="row">
<tr><td><input type="checkbox" name="chk_other" value="${row[0]}"></td><td><c:out value="${row[1]}"/></td><td><c:out value="${row[2]}"/></td><td><c:out value="${row[3]}"/></td><td><c:out value="${row[4]}"/></td>
<td><input type="radio" name="rad_other_${row[0]}" value="yes"> yes <input type="radio" name="rad_other_${row[0]}" value="no" checked> no</td></tr>
</c:forEach>
</table>
<h3>Publishers' rules</h3>
<table>
${pubTableString}
</table>
<p><input type="submit" value="Confirm"></p>
</form>
</c:if>
<c:if test="${not empty email_confirm}">
<p>Recorded for <c:out value="${author_name}"/> (<c:out value="${email_confirm}"/>):</p>
<table>
<tr><th>Title</th><th>Handle</th><th>First author</th><th>Public</th></tr>
<c:forEach items="${claim_bean_array}" var="claim">
<tr><td><c:out value="${claim.itemTitle}"/></td>
<td><a href="${pageContext.request.contextPath}/handle/${claim.itemHandle}"><c:out value="${claim.itemHandle}"/></a></td>
<td>${claim.firstAuthor ? 'yes' : 'no'}</td><td>${claim['public'] ? 'yes' : 'no'}</td></tr>
</c:forEach>
</table>
</c:if>
</q:layout>
