<%@ page contentType="text/html;charset=UTF-8" import="java.util.ArrayList, java.util.List, org.quamevex.content.Collection, org.quamevex.content.DCValue, org.quamevex.content.Item, org.quamevex.core.Utils, org.quamevex.eperson.EPerson" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%!
    /** A hidden field, escaped */
    static String hidden(String name, Object value)
    {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + Utils.addEntities(String.valueOf(value)) + "\">";
    }

    /** A one-button form that posts an act for a list of item ids */
    static String button(String action, String keep, int act, String itemlist, String label)
    {
        return "<form action=\"" + action + "\" method=\"post\" style=\"display:inline\">" + keep + hidden("act", act)
                + hidden("itemlist", itemlist) + "<input type=\"submit\" value=\"" + label + "\"></form>";
    }

    /** An item as a link to its page, with its authors and date */
    static String describe(String contextPath, Item item)
    {
        DCValue[] titles = item.getDC("title", null, Item.ANY);
        StringBuilder s = new StringBuilder("<a href=\"" + contextPath + "/handle/" + item.getHandle() + "\">"
                + Utils.addEntities(titles.length > 0 ? titles[0].value : item.getHandle()) + "</a>");
        for (DCValue a : item.getDC("creator", Item.ANY, Item.ANY))
        {
            s.append("; ").append(Utils.addEntities(a.value));
        }
        DCValue[] dates = item.getDC("date", null, Item.ANY);
        return s.append(dates.length > 0 ? "; " + Utils.addEntities(dates[0].value) : "").toString();
    }
%>
<%
    // the forms post back to the area the page was shown in, with the person acted for
    // and, in the certified area, the e-mail address and password
    String from = (String) request.getAttribute("javax.servlet.forward.servlet_path");
    String action = request.getContextPath() + (from != null && from.startsWith("/certified") ? "/certified/my-item" : "/myir/my-item");
    EPerson eperson = (EPerson) request.getAttribute("eperson");
    String keep = (eperson != null ? hidden("eperson_id", eperson.getID()) : "")
            + (request.getParameter("email") != null ? hidden("email", request.getParameter("email"))
                    + hidden("password", request.getParameter("password")) : "");
    Collection[] collections = (Collection[]) request.getAttribute("authorizedCollections");
    List candidates = request.getAttribute("itemCandidate") != null ? (List) request.getAttribute("itemCandidate") : new ArrayList();
    List mine = request.getAttribute("itemMine") != null ? (List) request.getAttribute("itemMine") : new ArrayList();
    List trash = (List) request.getAttribute("itemTrash");
    Item[] found = (Item[]) request.getAttribute("items");
    String base = request.getContextPath();
%>
<q:layout title="My items">
<% if (eperson != null) { %>
<p>Acting for <%= Utils.addEntities(eperson.getFullName()) %> (<%= Utils.addEntities(eperson.getEmail()) %>).</p>
<% } %>
<c:if test="${not empty message}"><p>Items changed: <c:out value="${message}"/></p></c:if>
<p><a href="<%= base %>/myir/name-authority<%= eperson != null ? "?eperson_id=" + eperson.getID() : "" %>">Name variants</a></p>

<% if (action.endsWith("/myir/my-item")) { %>
<form action="<%= action %>" method="post"><%= keep %><%= hidden("act", 6) %>
Search the repository: <input type="text" name="query" value="<c:out value='${query}'/>"> <input type="submit" value="Search">
</form>
<% } %>
<% if (found != null) { %>
<h3>Search results (<c:out value="${hitcount}"/>)</h3>
<ul>
<% for (Item item : found) { if (item == null) continue; %>
<li><%= describe(base, item) %> <%= button(action, keep, 1, String.valueOf(item.getID()), "Claim") %></li>
<% } %>
</ul>
<% } %>

<h3>Candidates (items under your names)</h3>
<ul>
<% for (Object o : candidates) { Item item = (Item) o; %>
<li><%= describe(base, item) %> <%= button(action, keep, 1, String.valueOf(item.getID()), "Claim") %>
<%= button(action, keep, 3, String.valueOf(item.getID()), "Not mine") %></li>
<% } %>
</ul>

<h3>My items</h3>
<ul>
<% for (Object o : mine) { Item item = (Item) o; %>
<li><%= describe(base, item) %> <%= button(action, keep, 2, String.valueOf(item.getID()), "Withdraw") %>
<% if (collections != null && collections.length > 0) { %>
<form action="<%= action %>" method="post" style="display:inline"><%= keep %><%= hidden("act", 5) %><%= hidden("item_id", item.getID()) %>
<select name="collection"><% for (Collection c : collections) { %><option value="<%= c.getID() %>"<%= c.getID() == item.getChangeCollection() ? " selected" : "" %>><%= Utils.addEntities(c.getMetadata("name")) %></option><% } %></select>
<input type="submit" value="Move to collection"></form>
<% } %></li>
<% } %>
</ul>

<h3>Withdrawn</h3>
<% if (trash == null) { %>
<%= button(action, keep, 4, "", "Show withdrawn items") %>
<% } else { %>
<ul>
<% for (Object o : trash) { Item item = (Item) o; %>
<li><%= describe(base, item) %> <%= button(action, keep, 1, String.valueOf(item.getID()), "Restore") %></li>
<% } %>
</ul>
<% } %>
</q:layout>
