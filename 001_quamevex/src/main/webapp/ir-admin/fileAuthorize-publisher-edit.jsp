<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Publisher">
<form action="${action}" method="post">
<p>Name: <input type="text" name="name" value="<c:out value='${publisher.name}'/>"></p>
<p>Description: <input type="text" name="description" value="<c:out value='${publisher.description}'/>" size="50"></p>
<p>From <input type="text" name="start_date" size="10" value="${fn:substring(publisher.startDate, 0, 10)}">
until <input type="text" name="end_date" size="10" value="${fn:substring(publisher.endDate, 0, 10)}"> (yyyy-mm-dd)</p>
<p>Access limit: <select name="accesslimit_id"><option value="">none</option>
<c:forEach items="${accesslimit_list}" var="al"><option value="${al.ID}" ${al.ID == publisher.accessLimitID ? 'selected' : ''}><c:out value="${al.name}"/></option></c:forEach></select></p>
<p>Rule: <input type="text" name="rule" value="<c:out value='${publisher.rule}'/>" size="50"></p>
<p>Rule (English): <input type="text" name="rule_en" value="<c:out value='${publisher.ruleEn}'/>" size="50"></p>
<p>Open from: <input type="text" name="rule_start" value="<c:out value='${publisher.ruleStart}'/>" size="6">
("0" = the publish date, or a delay after it such as 1y, 6m, 30d)
for: <input type="text" name="rule_period" value="<c:out value='${publisher.rulePeriod}'/>" size="6"> (such as +2y, +6m, +30d)</p>
<p><input type="checkbox" name="ext_link" value="1" ${publisher.extLink == '1' ? 'checked' : ''}> Files link to the publisher</p>
<c:choose>
<c:when test="${act == 'edit'}"><input type="hidden" name="id" value="${publisher.ID}"><p><input type="submit" name="submit_publisher_update" value="Save"></p></c:when>
<c:otherwise><p><input type="submit" name="submit_publisher_add" value="Add"></p></c:otherwise>
</c:choose>
</form>
<form action="${action}" method="post"><p><input type="submit" name="submit_publisher" value="Cancel"></p></form>
</q:layout>
