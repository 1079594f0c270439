<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Find and replace metadata">
<form action="${pageContext.request.contextPath}/ir-admin/replace-metadata-search" method="get">
<p>Find: <input type="text" name="txtFind"></p>
<p>Field: <select name="selField">
<option value="0">any</option>
<c:forEach items="${requestScope['dc.types']}" var="f">
<option value="${f.fieldID}"><c:out value="${f.element}"/><c:if test="${not empty f.qualifier}">.<c:out value="${f.qualifier}"/></c:if></option>
</c:forEach>
</select></p>
<p>Replace with: <input type="text" name="txtReplace"></p>
<p><input type="radio" name="intReplace" value="0" checked> Search only
<input type="radio" name="intReplace" value="1"> Replace in every value found</p>
<p><input type="checkbox" name="intMatchOneWord" value="1" checked> Replace only the text found (else the whole value)</p>
<p><input type="checkbox" name="intChangSapn" value="1"> Mark the text found in the results</p>
<p>Values per page: <input type="text" name="PageSize" value="50" size="4">
<input type="hidden" name="PageStart" value="0">
<input type="hidden" name="strAllShow" value="none">
<input type="submit" value="Go"></p>
</form>
</q:layout>
