<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Policy">
<c:set var="back" value="${empty param.back ? requestScope['javax.servlet.forward.servlet_path'] : param.back}"/>
<p><c:out value="${edit_title}"/></p>
<c:choose>
<c:when test="${empty policy}"><p>No policy was made.</p></c:when>
<c:otherwise>
<table>
<tr><th>Policy</th><th>Action</th><th>Group</th><th>From</th><th>Until</th></tr>
<tr><td>${policy.ID}</td><td>${policy.actionText}</td><td><c:out value="${policy.group.name}"/></td>
<td>${fn:substring(policy.startDate, 0, 10)}</td><td>${fn:substring(policy.endDate, 0, 10)}</td></tr>
</table>
<p>${newpolicy == 'true' ? 'The policy was added.' : ''}</p>
<c:set var="actions" value="<%= org.quamevex.core.Constants.actionText %>"/>
<form action="${pageContext.request.contextPath}/ir-admin/group-authorize" method="post">
<input type="hidden" name="action" value="save_policy"><input type="hidden" name="policy_id" value="${policy.ID}">
<input type="hidden" name="id_name" value="${id_name}"><input type="hidden" name="id" value="${id}"><input type="hidden" name="back" value="${back}">
<p>Group <select name="group_id"><c:forEach var="g" items="${groups}"><option value="${g.ID}"${g.ID == policy.group.ID ? ' selected' : ''}><c:out value="${g.name}"/></option></c:forEach></select>
Action <select name="action_id"><c:forEach var="a" items="${actions}" varStatus="s"><c:if test="${not empty a}"><option value="${s.index}"${a == policy.actionText ? ' selected' : ''}>${a}</option></c:if></c:forEach></select>
From <input name="start_date" value="${fn:substring(policy.startDate, 0, 10)}"> Until <input name="end_date" value="${fn:substring(policy.endDate, 0, 10)}"> (yyyy-MM-dd)
<input type="submit" value="Save"></p>
</form>
</c:otherwise>
</c:choose>
<c:choose>
<c:when test="${id_name == 'item_id'}">
<p><a href="${pageContext.request.contextPath}${back}?submit_item_select=1&amp;item_id=${id}">Back to the item's files</a></p>
</c:when>
<c:otherwise>
<p><a href="${pageContext.request.contextPath}/ir-admin/group-authorize?action=collection_policy&amp;collectionId=${id}">The policies of collection ${id}</a>
| <a href="${pageContext.request.contextPath}/ir-admin/group-authorize">Collections and communities</a></p>
</c:otherwise>
</c:choose>
</q:layout>
