<%@ page contentType="text/html; charset=ISO-8859-1" import="com.misavo.webeasy.*" %>
<jsp:useBean id="categories" class="com.misavo.webeasy.CategoryBean" scope="page" />
<html>
<head><title>Edit a category</title></head>
<body>
<%@ include file="admin.jspf" %>
<%
    int catID = 0;
    try {
        catID = Integer.parseInt(request.getParameter("CatID"));
    } catch (NumberFormatException e) {}
    String images = Util.getJspRoot() + Util.getDirImage() + "/";
%>
<h2>Edit a category</h2>
<form action="EditCategory.jsp" method="get">
<p><select name="CatID"><%= categoryOptions(0, "", catID, false) %></select>
<input type="submit" value="Edit"></p>
</form>
<%
    CategoryBean.Category cat = categories.getCategory(catID, 1);
    if (cat.getCatID() != 0) {
%>
<form action="<%= Util.getServletRoot() %>/CategoryAdminServlet" method="post" enctype="multipart/form-data">
<input type="hidden" name="Action" value="EDIT">
<input type="hidden" name="CatID" value="<%= cat.getCatID() %>">
<p>Name: <input type="text" name="CatName" value="<%= Util.encodeHTML(cat.getCatName()) %>"><br>
Description, shown on the category page when filled in:<br>
<textarea name="CatDes" rows="5" cols="60"><%= Util.encodeHTML(cat.getCatDes().trim()) %></textarea><br>
<input type="checkbox" name="LeafCat"<%= "Y".equals(cat.getLeafCat()) ? " checked" : "" %>> Leaf category: it holds items, not subcategories</p>
<p>Image 1: <% if (!Util.isMissing(cat.getCatImage1())) { %><img src="<%= images + cat.getCatImage1() %>" alt="<%= cat.getCatImage1() %>"><% } %><br>
New image: <input type="file" name="CatImage1"> <input type="checkbox" name="NilImage1"> Remove the image</p>
<p>Image 2: <% if (!Util.isMissing(cat.getCatImage2())) { %><img src="<%= images + cat.getCatImage2() %>" alt="<%= cat.getCatImage2() %>"><% } %><br>
New image: <input type="file" name="CatImage2"> <input type="checkbox" name="NilImage2"> Remove the image</p>
<p><input type="submit" value="Save"></p>
</form>
<%  } %>
</body>
</html>
