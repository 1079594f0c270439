<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="File access policy ${policy.ID}">
<form action="${pageContext.request.contextPath}/myir/user-authorize" method="post">
<input type="hidden" name="act" value="6">
<input type="hidden" name="item_id" value="${item.ID}">
<input type="hidden" name="policy_id" value="${policy.ID}">
<input type="hidden" name="redirect" value="">
<p>Action: <select name="action_id"><option value="0">READ</option><option value="1">WRITE</option><option value="2">DELETE</option></select></p>
<p>From <input type="text" name="start_date" size="10" value="${fn:substring(policy.startDate, 0, 10)}">
until <input type="text" name="end_date" size="10" value="${fn:substring(policy.endDate, 0, 10)}"> (yyyy-mm-dd)</p>
<p>Access limit: <select name="accesslimit_id"><option value="">none</option>
<c:forEach items="${accesslimit_list}" var="al"><option value="${al.ID}"><c:out value="${al.name}"/></option></c:forEach></select></p>
<p><input type="radio" name="method1" value="3" checked> This policy only
<input type="radio" name="method1" value="0"> Replace my policies of all files of the item
<input type="radio" name="method1" value="1"> Add to all files of the item</p>
<p><input type="submit" value="Save"></p>
</form>
<p><a href="${pageContext.request.contextPath}/myir/user-authorize?item_id=${item.ID}">Back to the item's files</a></p>
</q:layout>
