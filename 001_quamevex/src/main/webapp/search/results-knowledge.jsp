<%@ page contentType="text/html;charset=UTF-8" import="org.quamevex.content.DCValue, org.quamevex.content.Item" %>
<%@ include file="/search/scope.jspf" %>
<%
    String formAction = "/simple-search-json-temp";
    Item[] items = (Item[]) request.getAttribute("items");
    int pageSize = ((org.quamevex.search.QueryResults) request.getAttribute("queryresults")).getPageSize();
    String pageLink = base + "/simple-search-json-temp?query=" + enc(request.getAttribute("query")) + "&amp;query0=" + enc(query0)
            + "&amp;classify=" + enc(request.getAttribute("classify")) + "&amp;start=";
%>
<q:layout title="Search results">
<%@ include file="/search/form.jspf" %>
<p><c:out value="${hitcount}"/> items match "<c:out value="${query0}"/>"; page <c:out value="${pagecurrent}"/> of <c:out value="${pagetotal}"/>.</p>
<ol start="<%= ((Integer) request.getAttribute("pagecurrent") - 1) * pageSize + 1 %>">
<% for (Item item : items) { if (item == null) continue; DCValue[] titles = item.getDC("title", null, Item.ANY); DCValue[] authors = item.getDC("creator", Item.ANY, Item.ANY); DCValue[] dates = item.getDC("date", null, Item.ANY); %>
<li><a href="<%= request.getContextPath() %>/handle/<%= item.getHandle() %>" target="_top"><%= Utils.addEntities(titles.length > 0 ? titles[0].value : item.getHandle()) %></a>
<% for (DCValue a : authors) { %> <%= Utils.addEntities(a.value) %>;<% } %> <%= dates.length > 0 ? Utils.addEntities(dates[0].value) : "" %></li>
<% } %>
</ol>
<p>Pages:
<% for (int p = (Integer) request.getAttribute("pagefirst"); p <= (Integer) request.getAttribute("pagelast"); p++) { %>
<a href="<%= pageLink + (p - 1) * pageSize %>"><%= p %></a>
<% } %></p>
<c:if test="${classify == '1'}">
<h3>By community</h3>
<ul><%= facets(context, (List) request.getAttribute("subclass"), false, request.getContextPath() + "/simple-search-json-temp?classify=1&amp;newsubmit=1&amp;query=" + enc(query0)) %></ul>
<h3>By collection</h3>
<ul><%= facets(context, (List) request.getAttribute("subclass2"), true, request.getContextPath() + "/simple-search-json-temp?classify=1&amp;newsubmit=1&amp;query=" + enc(query0)) %></ul>
<h3>By author</h3>
<ul><%= authors((List) request.getAttribute("subclassA"), request.getContextPath() + "/simple-search?newsubmit=1" + scopeParams, "1".equals(request.getParameter("author_more"))) %></ul>
</c:if>
<p><a href="<%= base %>/simple-search-json-temp?query=<%= enc(query0) %>&amp;callback=true">This search as a script</a></p>
</q:layout>
<% context.complete(); %>
