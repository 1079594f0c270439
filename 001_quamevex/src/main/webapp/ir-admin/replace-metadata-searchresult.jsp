<%@ page contentType="text/html;charset=UTF-8" import="java.sql.ResultSet, java.util.regex.Matcher, java.util.regex.Pattern, org.quamevex.core.Utils" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    ResultSet rs = (ResultSet) request.getAttribute("rsResult");
    String find = Utils.addEntities((String) request.getAttribute("txtFind"));
    boolean mark = ((Integer) request.getAttribute("intChangSapn")).intValue() == 1 && find.length() > 0;
    int start = ((Integer) request.getAttribute("intPageStart")).intValue();
    int size = ((Integer) request.getAttribute("intPageSize")).intValue();
    int total = ((Integer) request.getAttribute("intRsSize")).intValue();
    String show = (String) request.getAttribute("strAllShow");
    String url = request.getAttribute("strUrl") + "&PageSize=" + size;
%>
<q:layout title="Metadata found">
<p><%= total %> values hold "<c:out value="${txtFind}"/>" (field <c:out value="${selField}"/>); values <%= total == 0 ? 0 : start + 1 %> to <%= Math.min(start + size, total) %>.</p>
<table>
<tr><th>Value id</th><th>Item</th><th>Field</th><th>Value</th><th>Language</th></tr>
<% while (rs.next()) {
       String value = rs.getString("text_value") == null ? "" : Utils.addEntities(rs.getString("text_value"));
       if (mark)
       {
           value = value.replaceAll("(?i)(" + Pattern.quote(find) + ")", "<span style='background-color:yellow'>$1</span>");
       } %>
<tr><td><%= rs.getInt("metadata_value_id") %></td><td><%= rs.getInt("item_id") %></td><td><%= rs.getInt("metadata_field_id") %></td>
<td><%= value %></td><td><%= rs.getString("text_lang") == null ? "" : Utils.addEntities(rs.getString("text_lang")) %></td></tr>
<% } %>
</table>
<p>
<% if (start > 0) { %><a href="<%= Utils.addEntities(url + "&PageStart=" + Math.max(0, start - size) + "&strAllShow=" + show) %>">Previous</a><% } %>
<% if (start + size < total) { %><a href="<%= Utils.addEntities(url + "&PageStart=" + (start + size) + "&strAllShow=" + show) %>">Next</a><% } %>
<a href="<%= Utils.addEntities(url + "&PageStart=" + start + "&strAllShow=" + ("none".equals(show) ? "block" : "none")) %>">Replace...</a>
</p>
<div style="display:<c:out value="${strAllShow}"/>">
<form action="${pageContext.request.contextPath}/ir-admin/replace-metadata-search" method="get">
<input type="hidden" name="txtFind" value="<c:out value="${txtFind}"/>">
<input type="hidden" name="selField" value="<c:out value="${selField}"/>">
<p>Replace "<c:out value="${txtFind}"/>" in all <%= total %> values with: <input type="text" name="txtReplace" value="<c:out value="${txtReplace}"/>"></p>
<input type="hidden" name="intReplace" value="1">
<p><input type="checkbox" name="intMatchOneWord" value="1" checked> Replace only the text found (else the whole value)</p>
<input type="hidden" name="intChangSapn" value="${intChangSapn}">
<input type="hidden" name="PageSize" value="<%= size %>">
<input type="hidden" name="PageStart" value="0">
<input type="hidden" name="strAllShow" value="none">
<p><input type="submit" value="Replace"></p>
</form>
</div>
<p><a href="${pageContext.request.contextPath}/ir-admin/replace-metadata">New search</a></p>
</q:layout>
