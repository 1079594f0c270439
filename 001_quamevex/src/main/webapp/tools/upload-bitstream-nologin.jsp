<%@ page contentType="text/html;charset=UTF-8" import="org.quamevex.content.DCValue, org.quamevex.content.Item, org.quamevex.core.Utils" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    Item item = (Item) request.getAttribute("item");
    DCValue[] titles = item.getDC("title", null, Item.ANY);
    DCValue[] uris = item.getDC("identifier", "uri", Item.ANY);
%>
<q:layout title="Upload files">
<p><%= "13".equals(request.getAttribute("step1")) ? "You chose the item" : "The item was submitted" %>:
<%= Utils.addEntities(titles.length > 0 ? titles[0].value : "") %> (item <%= item.getID() %>)</p>
<% if (uris.length > 0) { %><p><a href="<%= Utils.addEntities(uris[0].value) %>"><%= Utils.addEntities(uris[0].value) %></a></p><% } %>
<h3>Files</h3>
<ul>
<% for (Object f : (java.util.List) request.getAttribute("files")) { %><li><%= Utils.addEntities((String) f) %></li><% } %>
</ul>
<form action="<%= request.getContextPath() %>/upload-bitstream" method="post" enctype="multipart/form-data">
<input type="hidden" name="item_id" value="<%= item.getID() %>">
<input type="file" name="file"> <input type="submit" value="Add the file">
</form>
</q:layout>
