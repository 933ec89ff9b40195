<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<html>
<head><title>Remove a category</title></head>
<body>
<%@ include file="admin.jspf" %>
<h2>Remove a category</h2>
<form action="<%= Util.getServletRoot() %>/CategoryAdminServlet" method="post">
<input type="hidden" name="Action" value="REMOVE">
<p><select name="CatID"><%= categoryOptions(0, "", 0, false) %></select>
<input type="submit" value="Remove"></p>
<p>The category's items and images are removed with it.</p>
</form>
</body>
</html>
