<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}/myir/user-authorize"/>
<q:layout title="File access of item ${item.ID}">
<c:if test="${not empty affected}"><p>Policies saved: ${affected}</p></c:if>
<p>Item ${item.ID}, handle <a href="${pageContext.request.contextPath}/handle/${item.handle}">${item.handle}</a></p>
<c:forEach items="${bundles}" var="bundle">
<c:forEach items="${bundle.bitstreams}" var="bs">
<h3>File <c:out value="${bs.name}"/> (<c:out value="${bundle.name}"/>)</h3>
<table>
<tr><th>Policy</th><th>Action</th><th>From</th><th>Until</th><th></th></tr>
<c:forEach items="${bitstream_policies[bs.ID]}" var="p">
<tr><td>${p.ID}</td><td>${p.actionText}</td>
<td>${fn:substring(p.startDate, 0, 10)}</td><td>${fn:substring(p.endDate, 0, 10)}</td>
<td><c:if test="${isAdminEdit}"><a href="${action}?act=5&amp;item_id=${item.ID}&amp;bitstream_id=${bs.ID}&amp;policy_id=${p.ID}">Edit</a>
<form action="${action}" method="post"><input type="hidden" name="act" value="8"><input type="hidden" name="item_id" value="${item.ID}">
<input type="hidden" name="policy_id" value="${p.ID}"><input type="submit" value="Delete"></form></c:if></td></tr>
</c:forEach>
</table>
<c:if test="${isAdminEdit}"><p><a href="${action}?act=5&amp;item_id=${item.ID}&amp;bitstream_id=${bs.ID}">Add a policy to this file</a></p></c:if>
</c:forEach>
</c:forEach>
<c:if test="${isAdminEdit}">
<h3>All files of the item</h3>
<form action="${action}" method="post">
<input type="hidden" name="act" value="6"><input type="hidden" name="item_id" value="${item.ID}">
<p>Action: <select name="action_id"><option value="0">READ</option><option value="1">WRITE</option><option value="2">DELETE</option></select>
from <input type="text" name="start_date" size="10"> until <input type="text" name="end_date" size="10"> (yyyy-mm-dd)
access limit: <select name="accesslimit_id"><option value="">none</option>
<c:forEach items="${accesslimit_list}" var="al"><option value="${al.ID}"><c:out value="${al.name}"/></option></c:forEach></select></p>
<p><input type="radio" name="method1" value="0" checked> Replace my policies of the files
<input type="radio" name="method1" value="1"> Add to them
<input type="submit" value="Save"></p>
</form>
</c:if>
</q:layout>
