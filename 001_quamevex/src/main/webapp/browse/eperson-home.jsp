<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="E-person">
<table>
<tr><th>Name</th><td><c:out value="${eperson.fullName}"/></td></tr>
<tr><th>E-mail</th><td><c:out value="${eperson.email}"/></td></tr>
<tr><th>Unit</th><td><c:out value="${eperson.dept}"/></td></tr>
</table>
</q:layout>
