<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Policy">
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
</c:otherwise>
</c:choose>
<c:choose>
<c:when test="${id_name == 'item_id'}">
<p><a href="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}?submit_item_select=1&amp;item_id=${id}">Back to the item's files</a></p>
</c:when>
<c:otherwise>
<p><a href="${pageContext.request.contextPath}/ir-admin/group-authorize?action=collection_policy&amp;collectionId=${id}">The policies of collection ${id}</a>
| <a href="${pageContext.request.contextPath}/ir-admin/group-authorize">Collections and communities</a></p>
</c:otherwise>
</c:choose>
</q:layout>
