<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="File policies of item ${item.ID}">
<p>Item ${item.ID}, handle <a href="${pageContext.request.contextPath}/handle/${item.handle}">${item.handle}</a></p>
<h3>Item policies</h3>
<table>
<tr><th>Policy</th><th>Action</th><th>Group</th><th>From</th><th>Until</th></tr>
<c:set var="policies" value="${item_policies}"/>
<%@ include file="policy-rows.jspf" %>
</table>
<c:forEach items="${bundles}" var="bundle">
<h3>Bundle <c:out value="${bundle.name}"/></h3>
<table>
<tr><th>Policy</th><th>Action</th><th>Group</th><th>From</th><th>Until</th></tr>
<c:set var="policies" value="${bundle_policies[bundle.ID]}"/>
<%@ include file="policy-rows.jspf" %>
</table>
<c:forEach items="${bundle.bitstreams}" var="bs">
<h4>File <c:out value="${bs.name}"/> (${bs.ID})</h4>
<table>
<tr><th>Policy</th><th>Action</th><th>Group</th><th>From</th><th>Until</th></tr>
<c:set var="policies" value="${bitstream_policies[bs.ID]}"/>
<%@ include file="policy-rows.jspf" %>
</table>
<form action="${action}" method="post">
<input type="hidden" name="item_id" value="${item.ID}">
<input type="hidden" name="bitstream_id" value="${bs.ID}">
<p>Add a policy: <select name="action_id"><option value="0">READ</option><option value="1">WRITE</option><option value="2">DELETE</option>
<option value="3">ADD</option><option value="4">REMOVE</option><option value="11">ADMIN</option></select>
from <input type="text" name="start_date" size="10"> until <input type="text" name="end_date" size="10"> (yyyy-mm-dd)
<input type="submit" name="submit_bitstream_add_policy" value="Add"></p>
</form>
</c:forEach>
</c:forEach>
<form action="${action}" method="post">
<input type="hidden" name="itemlist" value="${item.ID}">
<p><input type="submit" name="submit_edit_policy_batch" value="Set the policies of all its files"></p>
</form>
<p><a href="${action}">File access policies</a></p>
</q:layout>
