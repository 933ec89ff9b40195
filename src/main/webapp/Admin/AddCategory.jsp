<%@ page contentType="text/html; charset=ISO-8859-1" import="com.misavo.webeasy.*" %>
<html>
<head><title>Add a category</title></head>
<body>
<%@ include file="admin.jspf" %>
<h2>Add a category</h2>
<form action="<%= Util.getServletRoot() %>/CategoryAdminServlet" method="post" enctype="multipart/form-data">
<input type="hidden" name="Action" value="ADD">
<p>Parent: <select name="ParentID"><option value="0">(top)</option><%= categoryOptions(0, "", 0, false) %></select><br>
Name: <input type="text" name="CatName"><br>
Description, shown on the category page when filled in:<br>
<textarea name="CatDes" rows="5" cols="60"></textarea><br>
<input type="checkbox" name="LeafCat"> Leaf category: it holds items, not subcategories<br>
Image 1: <input type="file" name="CatImage1"><br>
Image 2: <input type="file" name="CatImage2"></p>
<p><input type="submit" value="Add"></p>
</form>
</body>
</html>
