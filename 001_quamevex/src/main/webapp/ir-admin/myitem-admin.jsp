<%@ page contentType="text/html;charset=UTF-8" import="java.util.Hashtable, java.util.List, org.quamevex.content.Collection, org.quamevex.content.DCValue, org.quamevex.content.Item, org.quamevex.core.Utils, org.quamevex.eperson.EPerson" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%!
    /** An item as a link to its page, and the person who claimed it, with a link to act for them */
    static String describe(String contextPath, String area, Item item, EPerson e)
    {
        DCValue[] titles = item.getDC("title", null, Item.ANY);
        return "<a href=\"" + contextPath + "/handle/" + item.getHandle() + "\">"
                + Utils.addEntities(titles.length > 0 ? titles[0].value : item.getHandle()) + "</a>"
                + (e == null ? "" : " &mdash; " + Utils.addEntities(e.getFullName()) + " (" + Utils.addEntities(e.getEmail())
                + ") <a href=\"" + contextPath + "/myir/my-item?eperson_id=" + e.getID() + "\">their items</a>"
                + " <a href=\"" + contextPath + area + "/name-authority?eperson_id=" + e.getID() + "\">their names</a>");
    }

    static String list(String contextPath, String area, List rows)
    {
        StringBuilder s = new StringBuilder("<ul>");
        for (Object o : rows)
        {
            Hashtable row = (Hashtable) o;
            s.append("<li>").append(describe(contextPath, area, (Item) row.get("item"), (EPerson) row.get("eperson"))).append("</li>");
        }
        return s.append("</ul>").toString();
    }
%>
<%
    String from = (String) request.getAttribute("javax.servlet.forward.servlet_path");
    String action = request.getContextPath() + (from != null ? from : "/ir-admin/my-item");
    String base = request.getContextPath();
    String area = from != null && from.startsWith("/collection-admin") ? "/collection-admin" : "/ir-admin";
    Collection[] collections = (Collection[]) request.getAttribute("authorizedCollections");
    String collectionId = request.getParameter("collection_id") != null ? request.getParameter("collection_id") : "-1";
    Item[] found = (Item[]) request.getAttribute("items");
%>
<q:layout title="Items of e-people">
<form action="<%= action %>" method="post">
<input type="hidden" name="act" value="0">
E-person id: <input type="text" name="eperson_id" size="6" value="<c:out value='${param.eperson_id}'/>">
Collection: <select name="collection_id"><option value="-1">any</option>
<% for (Collection c : collections) { %><option value="<%= c.getID() %>"<%= collectionId.equals(String.valueOf(c.getID())) ? " selected" : "" %>><%= Utils.addEntities(c.getMetadata("name")) %></option><% } %>
</select>
or community id: <input type="text" name="community_id" size="6" value="<c:out value='${param.community_id}'/>">
Show: <select name="type"><option value="">claimed and withdrawn</option><option value="add"${requestScope['myitem-type'] == 'add' ? ' selected' : ''}>claimed</option><option value="deny"${requestScope['myitem-type'] == 'deny' ? ' selected' : ''}>withdrawn</option></select>
<input type="submit" value="Show">
</form>
<form action="<%= action %>" method="post">
<input type="hidden" name="act" value="6">
Search the repository: <input type="text" name="query" value="<c:out value='${query}'/>"> <input type="submit" value="Search">
</form>
<c:if test="${not empty community}"><p>Community: <c:out value="${community.getMetadata('name')}"/></p></c:if>
<c:if test="${not empty collection}"><p>Collection: <c:out value="${collection.getMetadata('name')}"/></p></c:if>
<% if (found != null) { %>
<h3>Search results (<c:out value="${hitcount}"/>)</h3>
<ul>
<% for (Item item : found) { if (item != null) { %><li><%= describe(base, area, item, null) %></li><% } } %>
</ul>
<% } %>
<% if (request.getAttribute("itemMine") != null) { %>
<h3>Claimed items</h3>
<%= list(base, area, (List) request.getAttribute("itemMine")) %>
<% } %>
<% if (request.getAttribute("itemTrash") != null) { %>
<h3>Withdrawn items</h3>
<%= list(base, area, (List) request.getAttribute("itemTrash")) %>
<% } %>
</q:layout>
