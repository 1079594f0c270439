<%@ page contentType="text/html;charset=UTF-8" %>
<%@ include file="/search/scope.jspf" %>
<%
    String formAction = "/simple-search";
    String browseQuery = (request.getParameter("author") != null) ? "author:\"" + request.getParameter("author") + "\""
            : "type:\"" + request.getParameter("type") + "\"";
%>
<q:layout title="Browse">
<%@ include file="/search/form.jspf" %>
<p><c:out value="${allCount}"/> items of <c:out value="${param.author}${param.type}"/>.</p>
<h3>By collection</h3>
<ul><%= facets(context, (List) request.getAttribute("subclass"), true, request.getContextPath() + "/simple-search?newsubmit=1&amp;query=" + enc(browseQuery)) %></ul>
<h3>Items</h3>
<iframe src="<%= request.getContextPath() %>/simple-search-json-temp?query=<%= enc(browseQuery) %>" width="100%" height="500"></iframe>
</q:layout>
<% context.complete(); %>
