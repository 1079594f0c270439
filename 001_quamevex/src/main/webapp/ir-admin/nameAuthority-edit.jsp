<%@ page contentType="text/html;charset=UTF-8" import="java.util.Hashtable, java.util.List" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/fmt" prefix="fmt" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%@ include file="/mydspace/nameAuthority-form.jspf" %>
<%
    // the forms post back to the area the page was shown in, keeping the search
    String from = (String) request.getAttribute("javax.servlet.forward.servlet_path");
    String action = request.getContextPath() + (from != null ? from : "/ir-admin/name-authority");
    String epersonId = request.getParameter("eperson_id") != null ? request.getParameter("eperson_id") : "";
    String keep = hidden("query_name", request.getAttribute("query_name") != null ? request.getAttribute("query_name") : "")
            + (request.getParameter("locale") != null ? hidden("locale", request.getParameter("locale")) : "");
    String keepPerson = keep + (epersonId.length() > 0 ? hidden("eperson_id", epersonId) : "");
    List groups = (List) request.getAttribute("nameAuthority_list");
%>
<q:layout title="Name authority">
<form action="<%= action %>" method="get">
Names like: <input type="text" name="query_name" value="<c:out value='${query_name}'/>">
or of e-person id: <input type="text" name="eperson_id" size="6" value="<%= Utils.addEntities(epersonId) %>">
<input type="submit" value="Show">
</form>
<c:if test="${not empty nameAuthority_msg}"><p><fmt:message key="${nameAuthority_msg}"/>
<c:if test="${not empty affected}">Rows changed: <c:out value="${affected}"/></c:if></p></c:if>
<h3>Add a name as a new group<%= epersonId.length() > 0 ? " of e-person " + Utils.addEntities(epersonId) : "" %></h3>
<form action="<%= action %>" method="post"><%= keepPerson %><%= hidden("act", "add") %>
<input type="text" name="name1"> <input type="text" name="lang" size="6" value="en_US"> <input type="submit" value="Add">
</form>
<% if (groups != null) { for (Object g : groups) { Hashtable group = (Hashtable) g; String nameId = (String) group.get("name_id"); %>
<h3>Group <%= nameId %><%= group.get("eperson_id") != null ? ", e-person " + group.get("eperson_id") : "" %></h3>
<% for (Object row : (List) group.get("list")) { %>
<%= nameForm(action, keepPerson, (TableRow) row) %>
<% } %>
<form action="<%= action %>" method="post"><%= keepPerson %><%= hidden("act", "add") %><%= hidden("name_id", nameId) %>
Add a name to the group: <input type="text" name="name1"> <input type="text" name="lang" size="6" value="en_US"> <input type="submit" value="Add">
</form>
<form action="<%= action %>" method="post"><%= keep %><%= hidden("act", "updateEperson") %><%= hidden("name_id", nameId) %>
The group's e-person id: <input type="text" name="eperson_id" size="6" value="<%= group.get("eperson_id") != null ? group.get("eperson_id") : "" %>"> <input type="submit" value="Set">
</form>
<form action="<%= action %>" method="post"><%= keepPerson %><%= hidden("act", "removeNameid") %><%= hidden("name_id", nameId) %>
<input type="submit" value="Remove the group">
</form>
<% } } %>
<p><a href="<%= request.getContextPath() %>/ir-admin/nameAuthority-uploaded.jsp">Upload a list of names</a></p>
</q:layout>
