<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="data" value="${requestScope['add-bitstream-metadata']}"/>
<q:layout title="Submission licence">
<table>
<c:forEach var="field" items="${data}"><tr><td><c:out value="${field.key}"/></td><td><c:out value="${field.value}"/></td></tr></c:forEach>
</table>
<pre><c:out value="${license}"/></pre>
<form action="${pageContext.request.contextPath}/add-bitstream" method="post">
<input type="hidden" name="ForD" value="<c:out value="${data['ForD']}"/>">
<input type="hidden" name="Account" value="<c:out value="${data['Account']}"/>">
<input type="hidden" name="AgentAccount" value="<c:out value="${data['AgentAccount']}"/>">
<input type="hidden" name="locale" value="<c:out value="${data['locale']}"/>">
<input type="submit" name="submit_grant" value="I grant the licence">
<input type="submit" name="submit_reject" value="I do not grant the licence">
</form>
</q:layout>
