<%@ page contentType="text/html;charset=UTF-8" import="java.util.List, org.quamevex.eperson.EPerson" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%@ include file="/mydspace/nameAuthority-form.jspf" %>
<%
    // an administrator may edit another person's names: the forms carry that person
    EPerson eperson = (EPerson) request.getAttribute("eperson");
    Object me = session.getAttribute("dspace.current.user.id");
    String keep = (eperson != null && !Integer.valueOf(eperson.getID()).equals(me) ? hidden("eperson_id", eperson.getID()) : "")
            + (request.getParameter("locale") != null ? hidden("locale", request.getParameter("locale")) : "");
    String action = request.getContextPath() + "/myir/name-authority";
    List list = (List) request.getAttribute("nameAuthority_list");
%>
<q:layout title="Name variants">
<% if (eperson != null) { %>
<p>The names under which <%= Utils.addEntities(eperson.getFullName()) %> (<%= Utils.addEntities(eperson.getEmail()) %>) writes.
Items by these names are offered in <a href="<%= request.getContextPath() %>/myir/my-item<%= keep.contains("eperson_id") ? "?eperson_id=" + eperson.getID() : "" %>">My items</a>.
The preferred name of each language is the one the browse lists show.</p>
<% } %>
<c:if test="${not empty nameAuthority_msg}"><p><fmt:message key="${nameAuthority_msg}"/>
<c:if test="${not empty affected}">Browse rows changed: <c:out value="${affected}"/></c:if></p></c:if>
<p>Name, language (such as en_US or zh_TW):</p>
<% for (Object row : list) { %>
<%= nameForm(action, keep, (TableRow) row) %>
<% } %>
<h3>Add a name</h3>
<form action="<%= action %>" method="post"><%= keep %><%= hidden("act", "add") %>
<input type="text" name="name1"> <input type="text" name="lang" size="6" value="en_US"> <input type="submit" value="Add">
</form>
</q:layout>
