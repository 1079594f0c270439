<%@ page contentType="text/html;charset=UTF-8" import="java.util.List, org.quamevex.app.util.DCInput, org.quamevex.app.util.DCInputSet, org.quamevex.app.util.SubmissionInfo, org.quamevex.content.DCValue, org.quamevex.content.Item" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    // The describe step: the inputs of the document type, the empty required fields marked.
    SubmissionInfo si = (SubmissionInfo) request.getAttribute("submission.info");
    Item item = si.getSubmissionItem().getItem();
    DCInputSet form = (DCInputSet) request.getAttribute("submission.inputs");
    List missing = si.missingFields;
%>
<q:layout title="Describe the item">
<form action="<%= request.getContextPath() %>/myir/submit" method="get">
<p>Document type: <select name="select_doctype">
<% for (Object type : (List) request.getAttribute("submission.types")) { %>
<option<%= type.equals(form.getType()) ? " selected" : "" %>><c:out value="<%= type %>"/></option>
<% } %>
</select> <input type="submit" value="Change type"></p>
</form>
<form action="<%= request.getContextPath() %>/myir/submit" method="post">
<input type="hidden" name="select_doctype" value="<c:out value="<%= form.getType() %>"/>">
<% for (DCInput input : form.getInputs()) {
       DCValue[] values = item.getMetadata(input.getSchema(), input.getElement(), input.getQualifier(), Item.ANY);
       String value = (values.length > 0) ? values[0].value : "";
       boolean isMissing = missing != null && missing.contains(input.getFieldName()); %>
<p><%= input.getLabel() %><%= input.isRequired() ? " *" : "" %>:
<input type="text" name="<%= input.getFieldName() %>" size="60" value="<c:out value="<%= value %>"/>"<%= input.getFieldName().equals(si.jumpToField) ? " autofocus" : "" %>>
<% if (isMissing) { %><span class="error">Please fill this in.</span><% } %></p>
<% } %>
<p><input type="submit" name="submit_next" value="Next"></p>
</form>
</q:layout>
