<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Access limit">
<form action="${action}" method="post">
<p>Name: <input type="text" name="name" value="<c:out value='${accessLimit.name}'/>"></p>
<p>Description: <input type="text" name="description" value="<c:out value='${accessLimit.description}'/>" size="50"></p>
<p>IP range from <input type="text" name="iprange_start" value="<c:out value='${accessLimit.IPStart}'/>">
to <input type="text" name="iprange_end" value="<c:out value='${accessLimit.IPEnd}'/>"></p>
<c:choose>
<c:when test="${act == 'edit'}"><input type="hidden" name="id" value="${accessLimit.ID}"><p><input type="submit" name="submit_accesslimit_update" value="Save"></p></c:when>
<c:otherwise><p><input type="submit" name="submit_accesslimit_add" value="Add"></p></c:otherwise>
</c:choose>
</form>
<form action="${action}" method="post"><p><input type="submit" name="submit_accesslimit" value="Cancel"></p></form>
</q:layout>
