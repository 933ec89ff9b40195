<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*, java.sql.Timestamp, java.util.Vector, java.text.DecimalFormat" %>
<jsp:useBean id="orders" class="com.misavo.webeasy.OrderBean" scope="page" />
<html>
<head><title>Orders</title></head>
<body>
<%@ include file="admin.jspf" %>
<%
    final int PAGE_SIZE = 50;
    DecimalFormat money = new DecimalFormat("0.00");
    String from = request.getParameter("From");
    String to = request.getParameter("To");
    String orderParam = request.getParameter("OrderID");
%>
<h2>Orders</h2>
<form action="Orders.jsp" method="get">
<p>Placed from <input type="text" name="From" size="10" value="<%= Util.encodeHTML(from) %>">
to <input type="text" name="To" size="10" value="<%= Util.encodeHTML(to) %>"> (yyyy-mm-dd, both days included;
empty for no limit) <input type="submit" value="List"></p>
</form>
<%
    if (orderParam != null) {
        int orderID = 0;
        try {
            orderID = Integer.parseInt(orderParam);
        } catch (NumberFormatException e) {}
        OrderInfo info = orders.getOrderInfo(orderID);
        if (info.getOrderID() == 0) {
%>
<p>There is no such order.</p>
<%      } else { %>
<h3>Order <%= info.getOrderID() %></h3>
<p>Time: <%= info.getOrderTime() %><br>
Customer: <%= Util.encodeHTML(info.getCustomerID()) %>,
<%= Util.encodeHTML(info.getCustomerFirstName() + " " + info.getCustomerLastName()) %><br>
Ship to: <%= Util.encodeHTML(info.getRecipientFirstName() + " " + info.getRecipientLastName()) %>,
<%= Util.encodeHTML(info.getRecipientAddress()) %>, phone <%= Util.encodeHTML(info.getRecipientPhone()) %><br>
Paid by: <%= Util.encodeHTML(info.getPaymentMethod()) %>, <%= Util.encodeHTML(info.getCardholderName()) %>,
card <%= Util.encodeHTML(info.getCardNumber()) %>, expiring <%= info.getExpiryMonth() %>/<%= info.getExpiryYear() %></p>
<table border="1">
<tr><th>Item id</th><th>Item</th><th>Price</th><th>Quantity</th><th>Amount</th></tr>
<%
            Vector detail = orders.getOrderDetail(orderID);
            for (int i = 0; i < detail.size(); i++) {
                OrderItem line = (OrderItem) detail.elementAt(i);
%>
<tr><td><%= line.getItemID() %></td><td><%= Util.encodeHTML(line.getItemName()) %></td>
<td><%= money.format(line.getItemPrice()) %></td><td><%= line.getQty() %></td>
<td><%= money.format(line.getItemPrice() * line.getQty()) %></td></tr>
<%          } %>
<tr><td colspan="4">Total</td><td><%= money.format(info.getTotalAmount()) %></td></tr>
</table>
<%
        }
    } else if (from != null || to != null) {
        Timestamp fromTime = new Timestamp(0);
        Timestamp toTime = new Timestamp(System.currentTimeMillis());
        boolean valid = true;
        try {
            if (!Util.isMissing(from))
                fromTime = Timestamp.valueOf(from.trim() + " 00:00:00");
            if (!Util.isMissing(to))
                toTime = Timestamp.valueOf(to.trim() + " 23:59:59.999");
        } catch (IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) {
%>
<p>Write the dates as yyyy-mm-dd, for example 2026-12-31.</p>
<%
        } else {
            int min = orders.getMinOrderID(fromTime);
            int max = orders.getMaxOrderID(toTime);
            int count = orders.getCount(min, max);
            orders.refreshInfoList(min, max, PAGE_SIZE);
%>
<p><%= count %> orders<%= count > PAGE_SIZE ? ", the first " + PAGE_SIZE + " shown" : "" %>.</p>
<%          if (count > 0) { %>
<table border="1">
<tr><th>Order</th><th>Time</th><th>Customer</th><th>Recipient</th><th>Total</th></tr>
<%
                for (int i = 0; i < orders.getInfoListSize(); i++) {
                    OrderInfo info = orders.getOrderInfoAt(i);
%>
<tr><td><a href="Orders.jsp?OrderID=<%= info.getOrderID() %>"><%= info.getOrderID() %></a></td>
<td><%= info.getOrderTime() %></td>
<td><%= Util.encodeHTML(info.getCustomerID() + " (" + info.getCustomerFirstName() + " " + info.getCustomerLastName() + ")") %></td>
<td><%= Util.encodeHTML(info.getRecipientFirstName() + " " + info.getRecipientLastName()) %></td>
<td><%= money.format(info.getTotalAmount()) %></td></tr>
<%              } %>
</table>
<%
            }
        }
    }
%>
</body>
</html>
