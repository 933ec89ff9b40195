<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<jsp:useBean id="categories" class="com.misavo.webeasy.CategoryBean" scope="page" />
<jsp:useBean id="items" class="com.misavo.webeasy.ItemBean" scope="page" />
<jsp:useBean id="search" class="com.misavo.webeasy.SearchBean" scope="page" />
<html>
<head><title>Products</title></head>
<body>
<%@ include file="header.jspf" %>
<%
    String images = Util.getJspRoot() + Util.getDirImage() + "/";
    String keywords = request.getParameter("Keywords");
    String catParam = request.getParameter("CatID");
    String itemParam = request.getParameter("ItemID");
%>
<form action="Product.jsp" method="get">
Search: <input type="text" name="Keywords" value="<%= Util.encodeHTML(keywords) %>">
<input type="submit" value="Search">
</form>
<%
    if (!Util.isMissing(keywords)) {
        search.refreshList(keywords, lang, 50);
%>
<h2>Search results</h2>
<% if (search.getListSize() == 0) { %>
<p>Nothing matches these keywords.</p>
<% } %>
<ul>
<%
        for (int i = 0; i < search.getListSize(); i++) {
            SearchBean.SearchResult result = search.getResultAt(i);
            // item id 0 marks a category
            if (result.getItemID() == 0) {
%>
<li>Category <a href="Product.jsp?CatID=<%= result.getCatID() %>"><%= Util.encodeHTML(result.getCatName()) %></a></li>
<%          } else { %>
<li>Item <a href="Product.jsp?ItemID=<%= result.getItemID() %>"><%= Util.encodeHTML(result.getItemName()) %></a>
in <a href="Product.jsp?CatID=<%= result.getCatID() %>"><%= Util.encodeHTML(result.getCatName()) %></a></li>
<%
            }
        }
%>
</ul>
<%
    } else if (itemParam != null) {
        int itemID = 0;
        try {
            itemID = Integer.parseInt(itemParam);
        } catch (NumberFormatException e) {}
        ItemBean.Item item = items.getItem(itemID, lang);
        if (item.getItemID() == 0) {
%>
<p>There is no such item.</p>
<%      } else { %>
<h2><%= Util.encodeHTML(item.getItemName()) %></h2>
<p>Price: <%= money(item.getItemPrice()) %></p>
<% if (!Util.isMissing(item.getItemImage1())) { %><img src="<%= images + item.getItemImage1() %>" alt=""><% } %>
<% if (!Util.isMissing(item.getItemImage2())) { %><img src="<%= images + item.getItemImage2() %>" alt=""><% } %>
<%= item.getItemDes() %>
<form action="<%= Util.getServletRoot() %>/OrderServlet" method="post">
<input type="hidden" name="Action" value="ADD">
<input type="hidden" name="ItemID" value="<%= item.getItemID() %>">
Quantity: <input type="text" name="Qty" value="1" size="3">
<input type="submit" value="Add to cart">
</form>
<p><a href="Product.jsp?CatID=<%= item.getCatID() %>">Back to the category</a></p>
<%
        }
    } else if (catParam != null) {
        int catID = 0;
        try {
            catID = Integer.parseInt(catParam);
        } catch (NumberFormatException e) {}
        CategoryBean.Category cat = categories.getCategory(catID, lang);
        if (cat.getCatID() == 0) {
%>
<p>There is no such category.</p>
<%      } else { %>
<h2><%= Util.encodeHTML(cat.getCatName()) %></h2>
<% if ("CAT_DES".equals(cat.getCatTemplate())) { %><p><%= Util.encodeHTML(Util.addBR(cat.getCatDes())) %></p><% } %>
<% if (!Util.isMissing(cat.getCatImage1())) { %><img src="<%= images + cat.getCatImage1() %>" alt=""><% } %>
<% if (!Util.isMissing(cat.getCatImage2())) { %><img src="<%= images + cat.getCatImage2() %>" alt=""><% } %>
<%
            if ("Y".equals(cat.getLeafCat())) {
                items.refreshList(catID, lang);
                if (items.getListSize() == 0) {
%>
<p>This category has no items yet.</p>
<%              } %>
<ul>
<%              for (int i = 0; i < items.getListSize(); i++) {
                    ItemBean.Item item = items.getItemAt(i); %>
<li><a href="Product.jsp?ItemID=<%= item.getItemID() %>"><%= Util.encodeHTML(item.getItemName()) %></a>
<%= money(item.getItemPrice()) %></li>
<%              } %>
</ul>
<%
            } else {
                categories.refreshList(catID, lang);
                if (categories.getListSize() == 0) {
%>
<p>This category has no subcategories yet.</p>
<%              } %>
<ul>
<%              for (int i = 0; i < categories.getListSize(); i++) {
                    CategoryBean.Category sub = categories.getCategoryAt(i); %>
<li><a href="Product.jsp?CatID=<%= sub.getCatID() %>"><%= Util.encodeHTML(sub.getCatName()) %></a></li>
<%              } %>
</ul>
<%          } %>
<p><a href="Product.jsp<%= cat.getParentID() == 0 ? "" : "?CatID=" + cat.getParentID() %>">Up</a></p>
<%
        }
    } else {
        categories.refreshList(0, lang);
%>
<h2>Categories</h2>
<% if (categories.getListSize() == 0) { %>
<p>The shop has no categories yet.</p>
<% } %>
<ul>
<%      for (int i = 0; i < categories.getListSize(); i++) {
            CategoryBean.Category cat = categories.getCategoryAt(i); %>
<li><a href="Product.jsp?CatID=<%= cat.getCatID() %>"><%= Util.encodeHTML(cat.getCatName()) %></a></li>
<%      } %>
</ul>
<%  } %>
</body>
</html>
