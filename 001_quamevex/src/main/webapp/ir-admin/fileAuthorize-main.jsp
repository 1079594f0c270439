<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="File access policies">
<form action="${action}" method="post">
<p><input type="submit" name="submit_item" value="Choose an item"></p>
</form>
<form action="${action}" method="post">
<p>Search items with files: <input type="text" name="query">
in <select name="field1"><option value="">any field</option><option value="title">title</option>
<option value="contributor">contributor</option><option value="creator">creator</option><option value="subject">subject</option></select>
<input type="submit" name="submit_search" value="Search"></p>
</form>
<c:if test="${requestScope['javax.servlet.forward.servlet_path'] == '/ir-admin/file-authorize'}">
<form action="${action}" method="post">
<p>Browse the items of collection <input type="text" name="collection_id" size="5"> or community <input type="text" name="community_id" size="5">
<input type="submit" name="submit_browse" value="Browse"></p>
</form>
</c:if>
<form action="${action}" method="post">
<p><input type="submit" name="submit_accesslimit" value="Access limits (${fn:length(accesslimit_list)})">
<input type="submit" name="submit_publisher" value="Publishers (${fn:length(publisher_list)})"></p>
</form>
<c:if test="${requestScope['javax.servlet.forward.servlet_path'] == '/ir-admin/file-authorize'}">
<p><a href="${pageContext.request.contextPath}/ir-admin/group-authorize">Collection and community policies</a>
| <a href="${pageContext.request.contextPath}/tools/group-select-list?submit_showall=1">Groups</a></p>
</c:if>
</q:layout>
