<%@ page contentType="text/html; charset=ISO-8859-1" import="com.misavo.webeasy.*" %>
<html>
<head><title>Add an item</title></head>
<body>
<%@ include file="admin.jspf" %>
<h2>Add an item</h2>
<form action="<%= Util.getServletRoot() %>/ItemAdminServlet" method="post" enctype="multipart/form-data">
<input type="hidden" name="Action" value="ADD">
<p>Category: <select name="CatID"><%= categoryOptions(0, "", 0, true) %></select><br>
Name: <input type="text" name="ItemName"><br>
Price: <input type="text" name="ItemPrice" size="8"><br>
Description, an HTML file whose &lt;body&gt; is shown on the item page: <input type="file" name="ItemHTML"><br>
Image 1: <input type="file" name="ItemImage1"><br>
Image 2: <input type="file" name="ItemImage2"></p>
<p><input type="submit" value="Add"></p>
</form>
</body>
</html>
