<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<jsp:useBean id="members" class="com.misavo.webeasy.MemberBean" scope="page" />
<html>
<head><title>Members</title></head>
<body>
<%@ include file="admin.jspf" %>
<%
    final int PAGE_SIZE = 20;
    String from = request.getParameter("From");
    String to = request.getParameter("To");
    // After is the last user id of the page before: the next page starts past it
    String after = request.getParameter("After");
%>
<h2>Members</h2>
<form action="Members.jsp" method="get">
<p>User ids from <input type="text" name="From" value="<%= Util.encodeHTML(from) %>">
to <input type="text" name="To" value="<%= Util.encodeHTML(to) %>"> (empty for no limit)
<input type="submit" value="List"></p>
</form>
<%
    if (from != null || to != null) {
        if (after == null)
            members.refreshList(true, from, to, PAGE_SIZE);
        else
            members.refreshList(false, after, to, PAGE_SIZE);
%>
<p><%= members.getCount(from, to) %> members.</p>
<table border="1">
<tr><th>User id</th><th>Name</th><th>E-mail</th><th>Phone</th><th>Address</th></tr>
<%
        for (int i = 0; i < members.getListSize(); i++) {
            MemberBean.Member member = members.getMemberAt(i);
%>
<tr><td><%= Util.encodeHTML(member.getUserID()) %></td>
<td><%= Util.encodeHTML(member.getFirstName() + " " + member.getLastName()) %></td>
<td><%= Util.encodeHTML(member.getEmail()) %></td><td><%= Util.encodeHTML(member.getPhone()) %></td>
<td><%= Util.encodeHTML(member.getAddress()) %></td></tr>
<%      } %>
</table>
<%
        if (members.getMoreAvailable()) {
            String last = members.getMemberAt(members.getListSize() - 1).getUserID();
%>
<p><a href="Members.jsp?From=<%= java.net.URLEncoder.encode(from == null ? "" : from, "UTF-8") %>&To=<%= java.net.URLEncoder.encode(to == null ? "" : to, "UTF-8") %>&After=<%= java.net.URLEncoder.encode(last, "UTF-8") %>">Next</a></p>
<%
        }
    }
%>
</body>
</html>
