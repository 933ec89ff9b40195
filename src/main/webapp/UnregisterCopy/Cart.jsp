<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*, java.util.Vector" %>
<jsp:useBean id="items" class="com.misavo.webeasy.ItemBean" scope="page" />
<html>
<head><title>Cart</title></head>
<body>
<%@ include file="header.jspf" %>
<%
    String status = request.getParameter("Status");
    if ("ADDED".equals(status)) {
%>
<p>Your cart has been updated.</p>
<%  } else if ("FAILED".equals(status)) { %>
<p>The order could not be placed: fill in every field of the checkout form, with numbers for the
expiry month and year, and keep at least one item in the cart.</p>
<%
    } else if ("CONFIRMED".equals(status) && session.getValue("ConfirmedInfo") != null) {
        OrderInfo info = (OrderInfo) session.getValue("ConfirmedInfo");
        Vector detail = (Vector) session.getValue("ConfirmedDetail");
        double total = 0;
%>
<p>Thank you: your order has been placed.</p>
<h2>Receipt for order <%= info.getOrderID() %></h2>
<p>Time: <%= info.getOrderTime() %><br>
Customer: <%= Util.encodeHTML(info.getCustomerFirstName() + " " + info.getCustomerLastName()) %><br>
Ship to: <%= Util.encodeHTML(info.getRecipientFirstName() + " " + info.getRecipientLastName()) %>,
<%= Util.encodeHTML(info.getRecipientAddress()) %>, phone <%= Util.encodeHTML(info.getRecipientPhone()) %><br>
Paid by: <%= Util.encodeHTML(info.getPaymentMethod()) %>, <%= Util.encodeHTML(info.getCardholderName()) %></p>
<table border="1">
<tr><th>Item</th><th>Price</th><th>Quantity</th><th>Amount</th></tr>
<%
        for (int i = 0; i < detail.size(); i++) {
            OrderItem line = (OrderItem) detail.elementAt(i);
            total += line.getItemPrice() * line.getQty();
%>
<tr><td><%= Util.encodeHTML(line.getItemName()) %></td><td><%= money(line.getItemPrice()) %></td>
<td><%= line.getQty() %></td><td><%= money(line.getItemPrice() * line.getQty()) %></td></tr>
<%      } %>
<tr><td colspan="3">Total</td><td><%= money(total) %></td></tr>
</table>
<%
    }

    Vector order = (Vector) session.getValue("Order");
    if (order == null || order.size() == 0) {
%>
<p>Your cart is empty. <a href="Product.jsp">Browse the products</a>.</p>
<%
    } else {
        double total = 0;
%>
<h2>Your cart</h2>
<form action="<%= Util.getServletRoot() %>/OrderServlet" method="post">
<input type="hidden" name="Action" value="UPDATE">
<table border="1">
<tr><th>Item</th><th>Price</th><th>Quantity</th><th>Amount</th></tr>
<%
        for (int i = 0; i < order.size(); i++) {
            OrderItem line = (OrderItem) order.elementAt(i);
            ItemBean.Item item = items.getItem(line.getItemID(), lang);
            total += item.getItemPrice() * line.getQty();
%>
<tr><td><a href="Product.jsp?ItemID=<%= line.getItemID() %>"><%= Util.encodeHTML(item.getItemName()) %></a></td>
<td><%= money(item.getItemPrice()) %></td>
<td><input type="text" name="Qty<%= i %>" value="<%= line.getQty() %>" size="3"></td>
<td><%= money(item.getItemPrice() * line.getQty()) %></td></tr>
<%      } %>
<tr><td colspan="3">Total</td><td><%= money(total) %></td></tr>
</table>
<p>A quantity of 0 takes the item out of the cart. <input type="submit" value="Update quantities"></p>
</form>
<%      if (userID != null) { %>
<h2>Check out</h2>
<form action="<%= Util.getServletRoot() %>/OrderServlet" method="post">
<input type="hidden" name="Action" value="CONFIRM">
<p>Payment method: <select name="PaymentMethod">
<option value="VISA">VISA</option><option value="MasterCard">MasterCard</option>
<option value="American Express">American Express</option></select><br>
Card holder's name: <input type="text" name="CardHolderName"><br>
Card number: <input type="text" name="CardNumber"><br>
Expiry month: <input type="text" name="ExpiryMonth" size="2">
year: <input type="text" name="ExpiryYear" size="4"></p>
<p>Ship to<br>
Last name: <input type="text" name="LastName"><br>
First name: <input type="text" name="FirstName"><br>
Phone: <input type="text" name="Phone"><br>
Address: <input type="text" name="Address" size="50"></p>
<p><input type="submit" value="Place the order"></p>
</form>
<%
        } else {
            // MemberLogonServlet sends the member back here after log on
            session.putValue("CheckedURI", request.getRequestURI());
%>
<p>Please <a href="Member.jsp">log on or register</a> to check out.</p>
<%
        }
    }
%>
</body>
</html>
