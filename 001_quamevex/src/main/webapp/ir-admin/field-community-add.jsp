<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Add a field">
<p><c:out value="${edit_title}"/></p>
<form action="${pageContext.request.contextPath}/ir-admin/field" method="post">
<input type="hidden" name="community_id" value="${id}">
<p>Field: <select name="field_id">
<c:forEach items="${fields}" var="field">
<option value="${field.ID}"><c:out value="${field.name}"/></option>
</c:forEach>
</select></p>
<p><input type="submit" name="submit_save_field" value="Add">
<input type="submit" name="submit_cancel_field" value="Cancel"></p>
</form>
</q:layout>
