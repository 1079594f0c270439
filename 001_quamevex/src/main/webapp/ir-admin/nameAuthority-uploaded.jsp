<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Upload name variants">
<p>A tab-separated UTF-8 .txt or .csv file, no header row: each row holds the names of one
person, each cell a name or name==language (such as Wang, Da-Ming==en_US); without a
language a name in Chinese characters is taken as zh_TW, any other as en_US. A row whose
names are all known joins nothing and is counted as failed.</p>
<form action="${pageContext.request.contextPath}/ir-admin/name-authority-upload" method="post" enctype="multipart/form-data">
<p><input type="file" name="file"> <input type="submit" value="Upload"></p>
</form>
<c:if test="${not empty filelist_up or not empty filelist_fail}">
<h3>Result</h3>
<p>Rows added: ${record_up}, failed: ${record_fail}</p>
<ul>
<c:forEach items="${filelist_up}" var="f"><li><c:out value="${f[0]}"/>: read</li></c:forEach>
<c:forEach items="${filelist_fail}" var="f"><li><c:out value="${f[0]}"/>: <fmt:message key="${f[1]}"/></li></c:forEach>
</ul>
<p>Row, names, result:</p>
<pre><c:out value="${errMsg}"/></pre>
</c:if>
<c:if test="${not empty sessionScope.UploadedFilesList}">
<p>Uploads kept (folders): <c:forEach items="${sessionScope.UploadedFilesList}" var="d"><c:out value="${d} "/></c:forEach></p>
</c:if>
</q:layout>
