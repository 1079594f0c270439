<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}/ir-admin/group-authorize"/>
<q:layout title="Collection and community policies">
<form action="${action}" method="get">
<p>Policies of community <select name="communityId"><c:forEach items="${communities}" var="comm"><option value="${comm.ID}"><c:out value="${comm.ID} ${comm.getMetadata('name')}"/></option></c:forEach></select>
<input type="hidden" name="action" value="community_policy"><input type="submit" value="List (JSON)"></p>
</form>
<form action="${action}" method="get">
<p>Policies of collection <select name="collectionId"><c:forEach items="${collections}" var="coll"><option value="${coll.ID}"><c:out value="${coll.ID} ${coll.getMetadata('name')}"/></option></c:forEach></select>
<input type="hidden" name="action" value="collection_policy"><input type="submit" value="List (JSON)"></p>
</form>
<form action="${action}" method="get">
<p>Policy <input type="text" name="policy_id" value="-1" size="5"> (-1 = a new one) of collection
<select name="collection_id"><c:forEach items="${collections}" var="coll"><option value="${coll.ID}"><c:out value="${coll.ID} ${coll.getMetadata('name')}"/></option></c:forEach></select>
<input type="hidden" name="action" value="collection_edit_policy"><input type="submit" value="Show"></p>
</form>
</q:layout>
