<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Metadata replaced">
<p>"<c:out value="${txtFind}"/>" (field <c:out value="${selField}"/>) was replaced with "<c:out value="${txtReplace}"/>" in ${intRsSize} values.</p>
<p>Statement: <code><c:out value="${txtSQL}"/></code></p>
<c:url var="check" value="/ir-admin/replace-metadata-search">
<c:param name="txtFind" value="${txtReplace}"/>
<c:param name="selField" value="${selField}"/>
<c:param name="intReplace" value="0"/>
<c:param name="intChangSapn" value="1"/>
<c:param name="PageSize" value="${intPageSize}"/>
<c:param name="PageStart" value="0"/>
<c:param name="strAllShow" value="none"/>
</c:url>
<p><a href="<c:out value="${check}"/>">See the values holding "<c:out value="${txtReplace}"/>"</a> |
<a href="${pageContext.request.contextPath}/ir-admin/replace-metadata">New search</a></p>
</q:layout>
