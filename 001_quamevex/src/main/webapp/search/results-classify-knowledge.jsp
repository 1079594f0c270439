<%@ page contentType="text/html;charset=UTF-8" %>
<%@ include file="/search/scope.jspf" %>
<% String formAction = "/simple-search-classify-json-temp"; %>
<q:layout title="Search">
<%@ include file="/search/form.jspf" %>
<p><c:out value="${hitcount}"/> items match "<c:out value="${query0}"/>".</p>
<h3>By community</h3>
<ul><%= facets(context, (List) request.getAttribute("subclass"), false, request.getContextPath() + "/simple-search-classify-json-temp?newsubmit=1&amp;query=" + enc(query0)) %></ul>
<h3>By collection</h3>
<ul><%= facets(context, (List) request.getAttribute("subclass2"), true, request.getContextPath() + "/simple-search-classify-json-temp?newsubmit=1&amp;query=" + enc(query0)) %></ul>
<h3>By author</h3>
<ul><%= authors((List) request.getAttribute("subclassA"), request.getContextPath() + "/simple-search?newsubmit=1" + scopeParams, "1".equals(request.getParameter("author_more"))) %></ul>
<p><a href="<%= base %>/simple-search-classify-json-temp?query=<%= enc(query0) %>&amp;author_more=1">All authors</a></p>
<h3>Items</h3>
<iframe src="<%= base %>/simple-search-json-temp?query=<%= enc(query0) %>" width="100%" height="500"></iframe>
</q:layout>
<% context.complete(); %>
