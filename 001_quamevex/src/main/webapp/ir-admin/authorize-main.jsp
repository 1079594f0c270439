<%@ page contentType="text/html;charset=UTF-8" import="org.quamevex.app.webui.util.UIUtil, org.quamevex.content.Community" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<% request.setAttribute("all_communities", Community.findAll(UIUtil.obtainContext(request))); %>
<q:layout title="Community fields">
<form action="${pageContext.request.contextPath}/ir-admin/field" method="post">
<p>Community: <select name="community_id">
<c:forEach items="${all_communities}" var="community">
<option value="${community.ID}"><c:out value="${community.ID} ${community.getMetadata('name')}"/></option>
</c:forEach>
</select>
<input type="submit" name="submit_community_select" value="Edit its fields"></p>
</form>
</q:layout>
