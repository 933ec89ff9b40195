/*
 * Drives the shopping cart through OrderServlet and checks the order report in OrderBean. The cart
 * lives in the session under Order as a Vector of OrderItem; CONFIRM writes ORDER_INFO and
 * ORDER_ITEM rows, removes the cart and leaves ConfirmedInfo and ConfirmedDetail in the session.
 */
package com.misavo.webeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class OrderTest extends ServletTestBase {
    static final String PAGE = "http://localhost:8080/UnregisterCopy/Cart.jsp?";

    /**
     * A complete confirmation form; the recipient names differ from the member's so the checks can
     * tell customer fields, taken from MEMBER, from recipient fields.
     */
    static final String[] CHECKOUT = {
        "Action", "CONFIRM", "PaymentMethod", "VISA", "CardHolderName", "Alice Lin",
        "CardNumber", "4111111111111111", "ExpiryMonth", "12", "ExpiryYear", "2030", "LastName", "Wu",
        "FirstName", "Bea", "Phone", "555-0199", "Address", "2 Side St"};

    @Before
    public void stockShop() throws Exception {
        update("INSERT INTO MEMBER (USER_ID, PASSWORD, FIRSTNAME, LASTNAME, LANGUAGE) VALUES ('alice', 'pw1', 'Alice', 'Lin', 1)");
        update("INSERT INTO ITEM (ITEM_ID, CAT_ID, ITEM_PRICE) VALUES (1, 1, 2.50), (2, 1, 10.00)");
        update("INSERT INTO ITEM_DESCRIPTION (ITEM_ID, LANGUAGE, ITEM_NAME) VALUES (1, 1, 'Seeds'), (2, 1, 'Rake')");
        sessionValues.put("UserID", "alice");
    }

    private String cart(String... params) throws Exception {
        return post(new OrderServlet(), request(params));
    }

    private Vector order() {
        return (Vector) sessionValues.get("Order");
    }

    @Test
    public void cartAddsUpdatesAndConfirms() throws Exception {
        assertEquals(PAGE + "Status=ADDED&UnregisterCopy=NotForProductionUse", cart("Action", "ADD", "ItemID", "1", "Qty", "2"));
        // Adding an item already in the cart keeps its first quantity, 2 rather than 5 or 7, and a
        // quantity of 0 adds nothing, so two lines remain.
        cart("Action", "ADD", "ItemID", "1", "Qty", "5");
        cart("Action", "ADD", "ItemID", "2", "Qty", "0");
        cart("Action", "ADD", "ItemID", "2", "Qty", "1");
        assertEquals(2, order().size());
        assertEquals(2, ((OrderItem) order().elementAt(0)).getQty());

        assertEquals(PAGE + "Status=ADDED&UnregisterCopy=NotForProductionUse",
                     cart("Action", "UPDATE", "Qty0", "0", "Qty1", "3"));
        assertEquals(1, order().size());
        assertEquals(2, ((OrderItem) order().elementAt(0)).getItemID());
        assertEquals(3, ((OrderItem) order().elementAt(0)).getQty());
        cart("Action", "ADD", "ItemID", "1", "Qty", "4");

        // The total traced: item 2 at 3 × 10.00 plus item 1 at 4 × 2.50 gives 40.0; the detail
        // keeps cart order, so Seeds is second.
        assertEquals(PAGE + "Status=CONFIRMED&UnregisterCopy=NotForProductionUse", cart(CHECKOUT));
        assertNull(order());
        OrderInfo info = (OrderInfo) sessionValues.get("ConfirmedInfo");
        assertEquals(1, info.getOrderID());
        assertEquals("Lin", info.getCustomerLastName());
        assertEquals("Wu", info.getRecipientLastName());
        assertEquals(40.0, info.getTotalAmount(), 0.001);
        Vector detail = (Vector) sessionValues.get("ConfirmedDetail");
        assertEquals(2, detail.size());
        assertEquals("Seeds", ((OrderItem) detail.elementAt(1)).getItemName());
        assertEquals(2.5, ((OrderItem) detail.elementAt(1)).getItemPrice(), 0.001);

        assertEquals("alice", query("SELECT CUSTOMER_ID FROM ORDER_INFO WHERE ORDER_ID = 1"));
        assertEquals("2 Side St", query("SELECT RECIPIENT_ADDRESS FROM ORDER_INFO WHERE ORDER_ID = 1"));
        // The sum comes back through getString as 40.00, with two decimals.
        assertEquals("40.00", query("SELECT SUM(ITEM_PRICE * QTY) FROM ORDER_ITEM WHERE ORDER_ID = 1"));

        // the cart is empty now
        assertEquals(PAGE + "Status=FAILED&UnregisterCopy=NotForProductionUse", cart(CHECKOUT));
    }

    @Test
    public void confirmWorksWithoutRollBackSupport() throws Exception {
        setRollBackSupport(false);
        cart("Action", "ADD", "ItemID", "1", "Qty", "1");
        assertEquals(PAGE + "Status=CONFIRMED&UnregisterCopy=NotForProductionUse", cart(CHECKOUT));
        assertEquals("alice", query("SELECT CUSTOMER_ID FROM ORDER_INFO WHERE ORDER_ID = 1"));
    }

    @Test
    public void confirmWithAMissingFieldFails() throws Exception {
        // A blank Phone or a non-numeric ExpiryYear fails, leaves the cart as it was and writes
        // nothing.
        cart("Action", "ADD", "ItemID", "1", "Qty", "1");
        assertEquals(PAGE + "Status=FAILED&UnregisterCopy=NotForProductionUse", cart(join(CHECKOUT, new String[] {"Phone", ""})));
        assertEquals(PAGE + "Status=FAILED&UnregisterCopy=NotForProductionUse", cart(join(CHECKOUT, new String[] {"ExpiryYear", "soon"})));
        assertEquals(1, order().size());
        assertNull(query("SELECT ORDER_ID FROM ORDER_INFO"));
        assertNull(sessionValues.get("ConfirmedInfo"));
    }

    @Test
    public void ordersReportShowsConfirmedOrders() throws Exception {
        // The one-minute margins on each side give a time window that holds both orders.
        Timestamp before = new Timestamp(System.currentTimeMillis() - 60000);
        cart("Action", "ADD", "ItemID", "1", "Qty", "3");
        cart(CHECKOUT);
        cart("Action", "ADD", "ItemID", "2", "Qty", "1");
        cart("Action", "ADD", "ItemID", "1", "Qty", "1");
        cart(CHECKOUT);
        Timestamp after = new Timestamp(System.currentTimeMillis() + 60000);

        OrderBean bean = new OrderBean();
        // Order 1 is 3 × 2.50 = 7.5 and order 2 is 10.00 + 2.50 = 12.5; no order precedes the
        // early bound, so the maximum there is 0.
        int min = bean.getMinOrderID(before);
        int max = bean.getMaxOrderID(after);
        assertEquals(1, min);
        assertEquals(2, max);
        assertEquals(2, bean.getCount(min, max));
        assertEquals(0, bean.getMaxOrderID(before));

        bean.refreshInfoList(min, max, 10);
        assertEquals(2, bean.getInfoListSize());
        assertEquals(7.5, bean.getOrderInfoAt(0).getTotalAmount(), 0.001);
        assertEquals(12.5, bean.getOrderInfoAt(1).getTotalAmount(), 0.001);
        // The last argument caps how many orders are loaded.
        bean.refreshInfoList(min, max, 1);
        assertEquals(1, bean.getInfoListSize());

        OrderInfo info = bean.getOrderInfo(2);
        assertEquals(12.5, info.getTotalAmount(), 0.001);
        assertEquals("VISA", info.getPaymentMethod());
        Vector detail = bean.getOrderDetail(2);
        assertEquals(2, detail.size());
        // An unknown order gives an empty detail and an info object with ID 0.
        assertEquals(0, bean.getOrderDetail(3).size());
        assertEquals(0, bean.getOrderInfo(3).getOrderID());
    }
}
