<%@ page contentType="text/html;charset=UTF-8" import="java.util.List, org.quamevex.content.DCValue, org.quamevex.content.Item, org.quamevex.core.Utils" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<q:layout title="Choose the item">
<p>The repository holds items like this one already. Choose the item to add files to:</p>
<form action="${pageContext.request.contextPath}/add-bitstream" method="post">
<% for (Object o : (List) request.getAttribute("candidates")) {
       Item item = (Item) o;
       DCValue[] titles = item.getDC("title", null, Item.ANY);
       DCValue[] uris = item.getDC("identifier", "uri", Item.ANY); %>
<p><input type="radio" name="item_id" value="<%= item.getID() %>"> <%= Utils.addEntities(titles.length > 0 ? titles[0].value : "") %>
<%= Utils.addEntities(uris.length > 0 ? uris[0].value : "") %></p>
<% } %>
<input type="hidden" name="ForD" value="<c:out value="${param.ForD}"/>">
<input type="hidden" name="Account" value="<c:out value="${param.Account}"/>">
<input type="hidden" name="AgentAccount" value="<c:out value="${param.AgentAccount}"/>">
<p><input type="submit" name="submit_grant" value="Add files to this item"></p>
</form>
</q:layout>
