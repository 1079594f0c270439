<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Advanced search">
<c:if test="${no_results == 'yes'}"><p>No items match the search.</p></c:if>
<form action="<%= request.getContextPath() %>/simple-search-json-temp" method="get">
<input type="hidden" name="advanced" value="true">
<input type="hidden" name="from_advanced" value="true">
<table>
<c:forEach var="n" begin="1" end="3">
<c:set var="fieldKey" value="field${n}"/><c:set var="queryKey" value="query${n}"/><c:set var="conjKey" value="conjunction${n}"/>
<tr><td><select name="field${n}">
<c:forEach var="f" items="ANY,title,creator,subject,date,type,description.abstract">
<option value="${f}" <c:if test="${requestScope[fieldKey] == f}">selected</c:if>>${f}</option>
</c:forEach></select></td>
<td><input type="text" name="query${n}" value="<c:out value='${requestScope[queryKey]}'/>"></td>
<td><c:if test="${n < 3}"><select name="conjunction${n}">
<c:forEach var="j" items="AND,OR,NOT"><option value="${j}" <c:if test="${requestScope[conjKey] == j}">selected</c:if>>${j}</option></c:forEach>
</select></c:if></td></tr>
</c:forEach>
</table>
Within (a community id, or a handle): <input type="text" name="location" size="12">
<label><input type="checkbox" name="searchfulltext" value="true"> with files only</label>
<input type="submit" value="Search">
</form>
</q:layout>
