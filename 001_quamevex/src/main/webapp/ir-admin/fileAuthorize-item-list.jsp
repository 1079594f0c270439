<%@ page contentType="text/html;charset=UTF-8" import="org.quamevex.content.DCValue, org.quamevex.content.Item" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<c:set var="action" value="${pageContext.request.contextPath}${requestScope['javax.servlet.forward.servlet_path']}"/>
<q:layout title="Items">
<c:if test="${not empty affected}"><p>Policies added: ${affected}</p></c:if>
<p>Hits: ${hitCount}<c:if test="${not empty query}"> for <c:out value="${query}"/></c:if></p>
<table>
<tr><th>Id</th><th>Handle</th><th>Title</th><th></th></tr>
<%  String ids = "";
    Item[] items = (Item[]) request.getAttribute("items");
    for (int i = 0; items != null && i < items.length; i++)
    {
        if (items[i] == null) continue;
        DCValue[] titles = items[i].getDC("title", null, Item.ANY);
        ids += items[i].getID() + ",";
        pageContext.setAttribute("it", items[i]);
        pageContext.setAttribute("title", titles.length > 0 ? titles[0].value : ""); %>
<tr><td>${it.ID}</td><td><a href="${pageContext.request.contextPath}/handle/${it.handle}">${it.handle}</a></td><td><c:out value="${title}"/></td>
<td><a href="${action}?submit_item_select=1&amp;item_id=${it.ID}">file policies</a></td></tr>
<%  }
    pageContext.setAttribute("ids", ids); %>
</table>
<form action="${action}" method="post">
<p>Items (comma-separated ids; start with "0," for all hits of the search): <input type="text" name="itemlist" value="${ids}" size="60">
<input type="hidden" name="query" value="<c:out value='${query}'/>">
<input type="hidden" name="field1" value="<c:out value='${field1}'/>">
<input type="hidden" name="hitCount" value="${hitCount}">
<input type="submit" name="submit_edit_policy_batch" value="Set the policies of their files"></p>
</form>
<c:if test="${not empty param.submit_browse and not empty sessionScope.browseInfo}">
<p>Export this list: <a href="${pageContext.request.contextPath}/export-excel">xls</a>
| <a href="${pageContext.request.contextPath}/export-csv">csv</a>
| <a href="${pageContext.request.contextPath}/export-xml">xml</a></p>
</c:if>
<c:if test="${requestScope['javax.servlet.forward.servlet_path'] == '/ir-admin/file-authorize'}">
<p>Export all items: <a href="${pageContext.request.contextPath}/export-all-excel?token=NoOneShallPass">xlsx</a></p>
</c:if>
<p><a href="${action}">File access policies</a></p>
</q:layout>
