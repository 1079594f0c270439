<%@ page contentType="text/html;charset=UTF-8" import="java.util.Iterator, java.util.List, org.quamevex.app.webui.servlet.admin.CustomizeUIServlet, org.quamevex.core.ConfigurationManager" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    CustomizeUIServlet.ImageMap images = (CustomizeUIServlet.ImageMap) request.getAttribute("img_map");
    List colors = (List) request.getAttribute("color_array");
%>
<q:layout title="Customise the pages">
<form action="${pageContext.request.contextPath}/ir-admin/customize-ui" method="post" enctype="multipart/form-data">
<table>
<tr><th>Image</th><th>Saved as (under dspace.dir)</th><th>New file</th></tr>
<% for (Iterator i = images.getKeyIterator(); i.hasNext();) { String key = (String) i.next(); pageContext.setAttribute("key", key); pageContext.setAttribute("path", images.get(key)); %>
<tr><td><c:out value="${key}"/></td><td><c:out value="${path}"/></td><td><input type="file" name="<c:out value='${key}'/>"></td></tr>
<% } %>
<% for (Object key : colors) { pageContext.setAttribute("key", key); pageContext.setAttribute("value", ConfigurationManager.getProperty((String) key)); %>
<tr><td><c:out value="${key}"/></td><td>colour</td><td><input type="text" name="<c:out value='${key}'/>" value="<c:out value='${value}'/>"></td></tr>
<% } %>
</table>
<p><input type="submit" name="submit" value="Save"></p>
</form>
</q:layout>
