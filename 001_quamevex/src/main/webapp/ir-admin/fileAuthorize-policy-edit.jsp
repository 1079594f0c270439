<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Policies of the files of items">
<form action="${action}" method="post">
<p>Items: <input type="text" name="itemlist" value="<c:out value='${itemlist}'/>" size="60"></p>
<input type="hidden" name="query" value="<c:out value='${query}'/>">
<input type="hidden" name="field1" value="<c:out value='${field1}'/>">
<input type="hidden" name="hitCount" value="<c:out value='${hitCount}'/>">
<p>Action: <select name="action_id"><option value="0">READ</option><option value="1">WRITE</option><option value="2">DELETE</option>
<option value="3">ADD</option><option value="4">REMOVE</option><option value="11">ADMIN</option></select>
Group: <select name="group_id"><c:forEach items="${groups}" var="g"><option value="${g.ID}"><c:out value="${g.name}"/></option></c:forEach></select></p>
<p>From <input type="text" name="start_date" size="10"> until <input type="text" name="end_date" size="10"> (yyyy-mm-dd)</p>
<p>Publisher: <select name="publisher_id"><option value="">none</option>
<c:forEach items="${publisher_list}" var="pub"><option value="${pub.ID}"><c:out value="${pub.name}"/></option></c:forEach></select>
(its rule sets the dates from the items' dc.date)</p>
<p>Access limit: <select name="accesslimit_id"><option value="">none</option>
<c:forEach items="${accesslimit_list}" var="al"><option value="${al.ID}"><c:out value="${al.name}"/></option></c:forEach></select></p>
<p><input type="radio" name="method1" value="0" checked> Replace the files' policies
<input type="radio" name="method1" value="1"> Add to them</p>
<p><input type="submit" name="submit_save_policy_batch" value="Save">
<input type="submit" name="submit_save_policy_user" value="Back to my items"></p>
</form>
</q:layout>
