<%@ page contentType="text/html;charset=UTF-8" %>
<%@ include file="/search/scope.jspf" %>
<% String formAction = "/simple-search-classify-year"; %>
<q:layout title="Search by year">
<%@ include file="/search/form.jspf" %>
<p><c:out value="${hitcount}"/> items match "<c:out value="${query0}"/>".</p>
<h3>By year</h3>
<ul>
<% for (Object o : (List) request.getAttribute("subclass")) { TableRow row = (TableRow) o; %>
<li><a href="<%= base %>/simple-search-json-temp?query=<%= enc(query0 + " AND date:" + row.getColumn("year")) %>"><%= row.getColumn("year") %></a> (<%= row.getColumn("cnt") %>)</li>
<% } %>
</ul>
<form action="<%= request.getContextPath() %>/simple-search-classify-year" method="get"><%= scopeHidden %>
Years of an author: <input type="text" name="author"> or of a type: <input type="text" name="type"> <input type="submit" value="Show">
</form>
</q:layout>
<% context.complete(); %>
