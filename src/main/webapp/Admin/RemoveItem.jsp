<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<html>
<head><title>Remove an item</title></head>
<body>
<%@ include file="admin.jspf" %>
<h2>Remove an item</h2>
<form action="<%= Util.getServletRoot() %>/ItemAdminServlet" method="post">
<input type="hidden" name="Action" value="REMOVE">
<p><select name="ItemID"><%= itemOptions(0) %></select>
<input type="submit" value="Remove"></p>
<p>The item's images are removed with it.</p>
</form>
</body>
</html>
