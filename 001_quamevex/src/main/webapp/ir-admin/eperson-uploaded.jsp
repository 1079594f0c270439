<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Upload e-people">
<p>A tab-separated UTF-8 .txt or .csv file; the first row names the columns:
email, firstname, lastname, netid, dept, password, sendEmail (Y or N).
A new address gets an account; with sendEmail not N it is mailed its password,
or without a password a link to register.</p>
<form action="${pageContext.request.contextPath}/ir-admin/eperson-upload" method="post" enctype="multipart/form-data">
<p><input type="file" name="file"> <input type="submit" value="Upload"></p>
</form>
<c:if test="${not empty filelist_up or not empty filelist_fail}">
<h3>Result</h3>
<p>Added: ${record_up}, failed: ${record_fail}</p>
<ul>
<c:forEach items="${filelist_up}" var="f"><li><c:out value="${f[0]}"/>: read</li></c:forEach>
<c:forEach items="${filelist_fail}" var="f"><li><c:out value="${f[0]}"/>: <fmt:message key="${f[1]}"/></li></c:forEach>
</ul>
<p>Row, address, result:</p>
<pre><c:out value="${errMsg}"/></pre>
</c:if>
<c:if test="${not empty sessionScope.UploadedFilesList}">
<p>Uploads kept (folders): <c:forEach items="${sessionScope.UploadedFilesList}" var="d"><c:out value="${d} "/></c:forEach></p>
</c:if>
</q:layout>
