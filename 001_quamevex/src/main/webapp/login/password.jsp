<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Log in">
<c:if test="${not empty requestScope['login.error']}"><p class="error">The e-mail address or password is not right.</p></c:if>
<form action="${pageContext.request.contextPath}/password-login" method="post">
<p>E-mail: <input type="text" name="login_email"></p>
<p>Password: <input type="password" name="login_password"></p>
<p><input type="submit" value="Log in"></p>
</form>
</q:layout>
