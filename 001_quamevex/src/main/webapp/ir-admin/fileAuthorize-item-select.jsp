<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Choose items">
<c:if test="${requestScope['invalid.id']}"><p>No item has this id or handle.</p></c:if>
<c:if test="${not empty message}"><p><c:out value="${message}"/></p></c:if>
<c:if test="${not empty affected}"><p>Policies added: ${affected}</p></c:if>
<form action="${action}" method="post">
<p>Item id <input type="text" name="item_id" size="6"> or handle <input type="text" name="handle">
<input type="submit" name="submit_item_select" value="Edit its file policies"></p>
</form>
<form action="${action}" method="post">
<p>Search items with files: <input type="text" name="query">
in <select name="field1"><option value="">any field</option><option value="title">title</option>
<option value="contributor">contributor</option><option value="creator">creator</option><option value="subject">subject</option></select>
<input type="submit" name="submit_search" value="Search"></p>
</form>
<c:if test="${requestScope['javax.servlet.forward.servlet_path'] == '/ir-admin/file-authorize'}">
<form action="${action}" method="post">
<p>Browse the items of collection <select name="collection_id"><option value="">-</option>
<c:forEach items="${collections}" var="coll"><option value="${coll.ID}"><c:out value="${coll.ID} ${coll.getMetadata('name')}"/></option></c:forEach>
</select> or community <input type="text" name="community_id" size="5">
<input type="submit" name="submit_browse" value="Browse"></p>
</form>
</c:if>
<p><a href="${action}">File access policies</a></p>
</q:layout>
