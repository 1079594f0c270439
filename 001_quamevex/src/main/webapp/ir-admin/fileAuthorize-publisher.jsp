<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Publishers">
<c:if test="${not empty affected}"><p>Rows changed: ${affected}</p></c:if>
<c:if test="${not empty batch_update_count}"><p>Policies updated by the rule: ${batch_update_count}</p></c:if>
<table>
<tr><th>Id</th><th>Name</th><th>Description</th><th>From</th><th>Until</th><th>Access limit</th><th>Rule</th><th>Rule start</th><th>Period</th><th>External link</th><th></th></tr>
<c:forEach items="${publisher_list}" var="pub">
<tr><td>${pub.ID}</td><td><c:out value="${pub.name}"/></td><td><c:out value="${pub.description}"/></td>
<td>${fn:substring(pub.startDate, 0, 10)}</td><td>${fn:substring(pub.endDate, 0, 10)}</td>
<td><c:if test="${pub.accessLimitID > 0}">${pub.accessLimitID} (<c:out value="${pub.IPRangeStart} - ${pub.IPRangeEnd}"/>)</c:if></td>
<td><c:out value="${pub.rule}"/><br><c:out value="${pub.ruleEn}"/></td><td><c:out value="${pub.ruleStart}"/></td><td><c:out value="${pub.rulePeriod}"/></td><td><c:out value="${pub.extLink}"/></td>
<td><form action="${action}" method="post"><input type="hidden" name="id" value="${pub.ID}"><input type="submit" name="submit_publisher_edit" value="Edit"></form>
<form action="${action}" method="post"><input type="hidden" name="itemlist" value="${pub.ID}"><input type="submit" name="submit_publisher_del" value="Delete"></form></td></tr>
</c:forEach>
</table>
<form action="${action}" method="post">
<p>Delete several (comma-separated ids): <input type="text" name="itemlist"> <input type="submit" name="submit_publisher_del" value="Delete"></p>
</form>
<form action="${action}" method="post"><p><input type="submit" name="submit_publisher_new" value="New publisher"></p></form>
<p><a href="${action}">File access policies</a></p>
</q:layout>
