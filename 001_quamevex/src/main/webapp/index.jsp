<%@ page contentType="text/html;charset=UTF-8" import="java.util.Hashtable, org.quamevex.app.webui.util.UIUtil, org.quamevex.app.webui.util.VisitorCounter, org.quamevex.authorize.AuthorizeManager, org.quamevex.content.CommunityClass, org.quamevex.core.Context" %>
<%@ taglib uri="http://www.quamevex.org/tags" prefix="q" %>
<%
    // Count the visitor: the connections are kept by the application, SessionCounter drops them.
    Hashtable connections = (Hashtable) application.getAttribute("currentConnections");
    VisitorCounter counter = new VisitorCounter();
    application.setAttribute("currentConnections", counter.doCount(
            connections != null ? connections : new Hashtable(), request.getRemoteAddr(), session.getId()));

    // The item counts; RefreshItemCount drops them so that they are counted again.
    Context context = UIUtil.obtainContext(request);
    if (application.getAttribute("itemCnt") == null)
    {
        int items = 0, itemsWithFiles = 0;
        for (CommunityClass cc : CommunityClass.findAll(context))
        {
            items += cc.countItems();
            itemsWithFiles += cc.countItemsWithBundle();
        }
        application.setAttribute("itemCnt", Integer.valueOf(items));
        application.setAttribute("itemCntBundle", Integer.valueOf(itemsWithFiles));
    }
    boolean user = context.getCurrentUser() != null;
    boolean admin = user && AuthorizeManager.isAdmin(context);
    context.complete();
%>
<q:layout title="Home">
<p>Items: <%= application.getAttribute("itemCnt") %>, with files: <%= application.getAttribute("itemCntBundle") %>.
Visitors: <%= counter.getCounter() %>.</p>
<form action="<%= request.getContextPath() %>/simple-search" method="get">
<input type="text" name="query"> <input type="submit" value="Search">
</form>
<ul>
<li><a href="<%= request.getContextPath() %>/search/advanced.jsp">Advanced search</a></li>
<% if (!user) { %>
<li><a href="<%= request.getContextPath() %>/sso-login">Log in</a></li>
<% } else { %>
<li><a href="<%= request.getContextPath() %>/myir/my-item">My items</a></li>
<li><a href="<%= request.getContextPath() %>/myir/name-authority">My name variants</a></li>
<li><a href="<%= request.getContextPath() %>/myir/submit">Continue my submission</a></li>
<li><a href="<%= request.getContextPath() %>/password-login">Log out</a></li>
<% } %>
<% if (admin) { %>
<li><a href="<%= request.getContextPath() %>/ir-admin/file-authorize">File access policies</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/my-item">Items of e-people</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/name-authority">Name authority</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/batchemail">Batch e-mail certification</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/eperson-uploaded.jsp">Upload e-people</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/customize-ui">Customise the pages</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/field">Community fields</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/replace-metadata">Find and replace metadata</a></li>
<li><a href="<%= request.getContextPath() %>/ir-admin/job?act=4">Jobs</a></li>
<% } %>
</ul>
</q:layout>
