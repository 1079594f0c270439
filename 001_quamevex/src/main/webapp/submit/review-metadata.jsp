<%@ page contentType="text/html;charset=UTF-8" import="org.quamevex.app.util.DCInput, org.quamevex.app.util.DCInputSet, org.quamevex.app.util.SubmissionInfo, org.quamevex.content.DCValue, org.quamevex.content.Item" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    // The values the describe step stored on the item.
    SubmissionInfo si = (SubmissionInfo) request.getAttribute("submission.info");
    Item item = si.getSubmissionItem().getItem();
    DCInputSet form = (DCInputSet) request.getAttribute("submission.inputs");
%>
<q:layout title="Review the description">
<table>
<tr><th>Document type</th><td><c:out value="<%= form.getType() %>"/></td></tr>
<% for (DCInput input : form.getInputs()) { %>
<tr><th><%= input.getLabel() %></th><td>
<% for (DCValue value : item.getMetadata(input.getSchema(), input.getElement(), input.getQualifier(), Item.ANY)) { %>
<c:out value="<%= value.value %>"/>
<% } %>
</td></tr>
<% } %>
</table>
<p><a href="<%= request.getContextPath() %>/myir/submit">Edit the description</a></p>
</q:layout>
