<%@ page contentType="text/html; charset=ISO-8859-1" import="com.misavo.webeasy.*" %>
<jsp:useBean id="items" class="com.misavo.webeasy.ItemBean" scope="page" />
<html>
<head><title>Edit an item</title></head>
<body>
<%@ include file="admin.jspf" %>
<%
    int itemID = 0;
    try {
        itemID = Integer.parseInt(request.getParameter("ItemID"));
    } catch (NumberFormatException e) {}
    String images = Util.getJspRoot() + Util.getDirImage() + "/";
%>
<h2>Edit an item</h2>
<form action="EditItem.jsp" method="get">
<p><select name="ItemID"><%= itemOptions(0) %></select>
<input type="submit" value="Edit"></p>
</form>
<%
    ItemBean.Item item = items.getItem(itemID, 1);
    if (item.getItemID() != 0) {
%>
<form action="<%= Util.getServletRoot() %>/ItemAdminServlet" method="post" enctype="multipart/form-data">
<input type="hidden" name="Action" value="EDIT">
<input type="hidden" name="ItemID" value="<%= item.getItemID() %>">
<p>Name: <input type="text" name="ItemName" value="<%= Util.encodeHTML(item.getItemName()) %>"><br>
Price: <input type="text" name="ItemPrice" size="8" value="<%= item.getItemPrice() %>"></p>
<p>Description:</p>
<%= item.getItemDes() %>
<p>New HTML file: <input type="file" name="ItemHTML"> <input type="checkbox" name="NilHTML"> Remove the description</p>
<p>Image 1: <% if (!Util.isMissing(item.getItemImage1())) { %><img src="<%= images + item.getItemImage1() %>" alt="<%= item.getItemImage1() %>"><% } %><br>
New image: <input type="file" name="ItemImage1"> <input type="checkbox" name="NilImage1"> Remove the image</p>
<p>Image 2: <% if (!Util.isMissing(item.getItemImage2())) { %><img src="<%= images + item.getItemImage2() %>" alt="<%= item.getItemImage2() %>"><% } %><br>
New image: <input type="file" name="ItemImage2"> <input type="checkbox" name="NilImage2"> Remove the image</p>
<p><input type="submit" value="Save"></p>
</form>
<%  } %>
</body>
</html>
