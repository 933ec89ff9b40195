/*
 * Handles shopping-cart requests: the Action parameter chooses between adding an item to the
 * session cart, rewriting its quantities, or turning the cart into database rows for an order.
 * Each request then goes to the cart page through Util with a Status parameter. All three actions
 * share the cart, which is kept in the session under "Order" as a Vector of OrderItem.
 * Confirmation runs validate first, then inserts one ORDER_INFO row and one ORDER_ITEM row per
 * cart entry on a single connection. A confirmed order leaves "ConfirmedInfo" and
 * "ConfirmedDetail" in the session and drops "Order".
 */
package com.misavo.webeasy;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** OrderServlet是控制訂單建立的 Servlet. 依 Action 參數（"ADD", "UPDATE" 或 "CONFIRM"）
 * 更新 Session 中的購物車資料, 或將訂單存入資料庫. 結帳時則傳來有關顧客資料的參數.
 * Status 參數於此有三個值: "ADDED", "CONFIRMED", "FAILED".
 */
public class OrderServlet extends HttpServlet {
   /**
    * Cart page location, read once in init and used as the destination of every response from
    * doPost.
    */
   String cart_page;

   public void init(ServletConfig config) throws ServletException {
      super.init(config);
      cart_page = Util.getCartPage();
   }

   public void destroy() {
      super.destroy();
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      String action = request.getParameter("Action");//取得 action 參數
      // Stays empty when Action is missing or unrecognized, so the page still receives "Status="
      // with no value.
      String status = "";
      if (action != null) {//若 action 有值
         if (action.equals("ADD")) {//若 action=="ADD"
            addOrder(request);//呼叫 addOrder 將 item 放到購物車
            status = "ADDED";
         }
         else if (action.equals("UPDATE")) {//若 action=="UPDATE"
            updateOrder(request);//呼叫 updateOrder 更新購物車資料
            status = "ADDED";
         }
         else if (action.equals("CONFIRM")) {//若 action=="CONFIRM"
            int orderid = confirmOrder(request);//呼叫 confirmOrder 回傳存入資料庫後的訂單 id
            // -1 is confirmOrder's single failure signal, covering failed validation, a missing or
            // empty cart and any exception during the inserts.
            if (orderid == -1)
               status = "FAILED";  //處理失敗
            else
               status = "CONFIRMED"; //處理成功
         }
      }
     // Example: a successful ADD or UPDATE yields the query string "Status=ADDED".
     String str_param = new StringBuffer("Status=")
            .append(status).toString();
      // Only a confirmed order goes through gotoSecurePage; ADDED, FAILED and the empty status all
      // use gotoPage.
      if (status.equals("CONFIRMED"))
         Util.gotoSecurePage(cart_page, str_param, request, response);
      else
         Util.gotoPage(cart_page, str_param, request, response);
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException {
      // GET is handled exactly like POST, so all three actions can also arrive as query
      // parameters.
      doPost(request, response);
   }

   /**addOrder. 先從 request 中取得要加入購物車的 item_id 和數量 qty. 若是新項目 (即它沒被放到
    * session 中過), 則將此 item 加到 session 中的 vector 內.
    */
   private void addOrder(HttpServletRequest request) {
      // getSession(true) creates a session if none exists, so the cart can start with the first
      // ADD.
      HttpSession session = request.getSession(true);
      Vector order = (Vector)session.getValue("Order");//取得session order
      if (order == null)
         order = new Vector();//若session order 是空的,將之初始化成一個空向量

      // flag collects every reason to reject the item: unparsable parameters, a quantity below 1,
      // or an item already in the cart.
      int item_id = 0;
      int qty = 0;
      boolean flag = true;
      try {
         item_id = Integer.parseInt(request.getParameter("ItemID"));//取得ItemID
         qty = Integer.parseInt(request.getParameter("Qty"));//取得數量
      }
      catch (Exception ex) {
         // A missing or non-numeric ItemID or Qty lands here; qty then stays 0, so the quantity
         // check below rejects it as well.
         flag = false;
      }
      if (qty < 1)
         flag = false;//若輸入的數量小於1,則oder加入失敗

      // Duplicates are matched by item id only; e.g. adding item 7 with Qty=3 when 7 is already in
      // the cart leaves the stored quantity unchanged, because quantity changes go through
      // updateOrder.
      int size = order.size();
      for (int i = 0; i < size; i++) {
         if (item_id == ((OrderItem)order.elementAt(i)).getItemID())
            flag = false;//若order已存在則oder加入失敗
      }
      if (flag == true) {//若此物品之前沒有放到購物車內,就加進去.否則不做事
         order.addElement(new OrderItem(item_id, qty));//存item,qty至order
         session.removeValue("Order");//先將session order移除，才能更新
         session.putValue("Order", order);//再將要存入的新order存進去
      }
   }

   /**updateOrder. 使用者從購物車頁面可修改數量. 每個商品所對應的數量參數, 其名稱都是"Qty"加上
    * 商品的序號（如Qty0, Qty1, ...等）. 若有商品的數量填0, 則表示不再購買該商品, 所以乾脆捨棄不存.
    */
   private void updateOrder(HttpServletRequest request) {
      HttpSession session = request.getSession(true);
      Vector order = (Vector)session.getValue("Order");
      if (order == null)
         order = new Vector();

      // Rebuilt cart: only entries whose new quantity parses and is at least 1 are copied, so the
      // cart shrinks when the user enters 0.
      Vector tmp_order = new Vector();//暫時存放資料的向量
      int size = order.size();//order的長度
      for (int i = 0; i < size; i++) {
         int qty = 0;
         boolean flag = true;
         try {
            // Parameter names follow the position in the session vector, e.g. Qty0 for the first
            // entry and Qty2 for the third, so the page must list items in that same order.
            String order_i = new StringBuffer("Qty").append(Integer.toString(i)).toString();//組出參數名稱Qtyi
            qty = Integer.parseInt(request.getParameter(order_i));//取得Qtyi
         }
         catch (Exception ex) {
            // A missing or non-numeric Qty for an entry drops that item rather than keeping its
            // old quantity.
            flag = false;
         }
         if (qty < 1)
            flag = false;//輸入數量小於1則更新Order失敗
         if (flag == true) {
            // Only the item id is taken from the old entry; the quantity always comes from the
            // request.
            int id = ((OrderItem)order.elementAt(i)).getItemID();//取得itemID
            tmp_order.addElement(new OrderItem(id, qty));//存id,qty至tmp orderr
         }
      }
      session.removeValue("Order");//先將session order移除，才能更新
      // If every item was dropped, no Order attribute remains, and a later CONFIRM then returns
      // -1.
      if (tmp_order.size() > 0)
         session.putValue("Order", tmp_order);
   }

   /**confirmOrder. 結帳時把顧客的訂購資訊記到資料庫內.
    * 此方法是同步式的, 以確保一次只有一個使用者修改資料庫. 若資料庫支援,
    * 交易會採用 rollback 機制.
    */
   private synchronized int confirmOrder(HttpServletRequest request) {
      // Form fields are checked before the session or database is touched, so a bad form fails
      // without any insert.
      if (!validate(request))
         return -1;//若不符合規格回-1
      HttpSession session = request.getSession(true);// 取得session
      Vector order = (Vector)session.getValue("Order");//取出session order
      if (order == null)
         return -1;//若order不存在回-1
      int size = order.size();//取出order的大小
      if (size < 1)
         return -1;//若order的大小小於1則回-1

      OrderInfo oinfo = new OrderInfo();
      Vector odetail = new Vector();//用來裝商品明細
      // Overwritten by the MAX query below and set to -1 if any step in the try block throws.
      int order_id = 1;//訂單編號
      // With rollback support, auto-commit is switched off so the header row and all item rows
      // commit or roll back together; otherwise each insert commits on its own.
      boolean bRollback = Util.getRollBackSupport();//是否支援交易rollback機制
      Connection conn = null;
      PreparedStatement prepstmt = null;
      ResultSet result = null;

      try {
         conn = Util.getConnection();//取得連線
         if (bRollback == true)
            conn.setAutoCommit(false);
         // 計算新訂單的編號.
         prepstmt = conn.prepareStatement(
                  new String("SELECT (MAX(ORDER_ID) + 1) as MAX_ORDERID FROM ORDER_INFO"));//取得目前最大訂單編號加1
         result = prepstmt.executeQuery();//執行SQL指令
         if (result.next()) {
            // MAX over an empty table is SQL NULL, which getInt returns as 0, so the first order
            // gets id 1; with a current maximum of 41 the new id is 42.
            order_id = result.getInt("MAX_ORDERID");
            if (order_id == 0)
               order_id = 1;//若第一筆訂單,訂單編號為1
         }
         if (result != null)
            result.close();
         // Nulling the handle after closing keeps the finally block from closing it again.
         if (prepstmt != null) {
            prepstmt.close();
            prepstmt = null;
         }
         // 取得訂購者的資料.
         String customer_id = (String)session.getValue("UserID");
         MemberBean member_bean = new MemberBean();
         MemberBean.Member member = member_bean.getMember(customer_id);
         int lang = member.getLanguage();//取得語系
         Timestamp order_time = new Timestamp(System.currentTimeMillis());//取得系統時間
         String customer_last_name = member.getLastName();//取得姓
         String customer_first_name = member.getFirstName();//取得名字
         String payment_method = request.getParameter("PaymentMethod");//取得付款方式
         String cardholder_name = request.getParameter("CardHolderName");//取得信用卡持卡人姓名
         String card_number = request.getParameter("CardNumber");//取得信用卡號
         // These parses succeed for any request that passed validate, which parsed the same two
         // parameters.
         int expiry_month = Integer.parseInt(request.getParameter("ExpiryMonth"));//信用卡到期月
         int expiry_year = Integer.parseInt(request.getParameter("ExpiryYear"));//信用卡到期年
         String recipient_last_name = request.getParameter("LastName");//收貨人姓
         String recipient_first_name = request.getParameter("FirstName");//收貨人名
         String recipient_phone = request.getParameter("Phone");//收貨人電話號碼
         String recipient_address = request.getParameter("Address");//收貨人地址

         // The fifteen placeholders are bound in column order below, so adding a column means
         // changing both this list and the setter indexes.
         String strSQL = new String("INSERT INTO ORDER_INFO " +
                         "(ORDER_ID, LANGUAGE, ORDER_TIME, CUSTOMER_ID, " +
                         "CUSTOMER_LAST_NAME, CUSTOMER_FIRST_NAME, PAYMENT_METHOD, " +
                         "CARDHOLDER_NAME, CARD_NUMBER, EXPIRY_MONTH, EXPIRY_YEAR, " +
                         "RECIPIENT_LAST_NAME, RECIPIENT_FIRST_NAME, " +
                         "RECIPIENT_PHONE, RECIPIENT_ADDRESS) " +
                         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");//新增訂單至資料庫

         // 將新訂單加到 ORDER_INFO 中.
         prepstmt = conn.prepareStatement(strSQL);
         prepstmt.setInt(1, order_id);//order_id
         prepstmt.setInt(2, lang);
         prepstmt.setTimestamp(3, order_time);
         prepstmt.setString(4, customer_id);
         prepstmt.setString(5, customer_last_name);
         prepstmt.setString(6, customer_first_name);
         prepstmt.setString(7, payment_method);
         prepstmt.setString(8, cardholder_name);
         prepstmt.setString(9, card_number);
         prepstmt.setInt(10, expiry_month);
         prepstmt.setInt(11, expiry_year);
         prepstmt.setString(12, recipient_last_name);
         prepstmt.setString(13, recipient_first_name);
         prepstmt.setString(14, recipient_phone);
         prepstmt.setString(15, recipient_address);
         prepstmt.executeUpdate();//執行更新,新訂單進入ORDER_INFO
         if (prepstmt != null) {
            prepstmt.close();//關閉statement
            prepstmt = null;
         }

         // 將新訂單的商品資料加到 ORDER_ITEM 中
         double total_amount = 0.0;//訂單總金額
         // Each cart entry becomes one ORDER_ITEM row holding the item name and price read in the
         // customer's language at order time.
         for (int i = 0; i < size; i++) {
            OrderItem oi = (OrderItem)order.elementAt(i);
            int item_id = oi.getItemID();//取得商品編號
            int qty = oi.getQty();//取得商品數量

            ItemBean itembean = new ItemBean();
            ItemBean.Item myitem = itembean.getItem(item_id, lang);
            String item_name = myitem.getItemName();//取得商品名稱
            double item_price = myitem.getItemPrice();//取得商品價格

            strSQL = new String("INSERT INTO ORDER_ITEM " +
                            "(ORDER_ID, ITEM_ID, ITEM_NAME, QTY, ITEM_PRICE) " +
                            "VALUES (?, ?, ?, ?, ?)");//將新資料插入ORDER_ITEM中

            prepstmt = conn.prepareStatement(strSQL);
            prepstmt.setInt(1, order_id);
            prepstmt.setInt(2, item_id);
            prepstmt.setString(3, item_name);
            prepstmt.setInt(4, qty);
            prepstmt.setDouble(5, item_price);

            prepstmt.executeUpdate();
            prepstmt.close();
            prepstmt = null;
            odetail.addElement(new OrderItem(order_id, item_id, item_name, qty, item_price));//插入明細
            // Example: two units at 12.5 plus one unit at 3.0 give a total of 28.0.
            total_amount += item_price * qty;
         }
         // Built only after every insert has succeeded, so the session receives a complete header
         // that includes the computed total.
         oinfo = new OrderInfo(order_id, lang, order_time, customer_id,
                  customer_last_name, customer_first_name, payment_method,
                  cardholder_name, card_number, expiry_month, expiry_year,
                  recipient_last_name, recipient_first_name, recipient_phone,
                  recipient_address, total_amount);
         // Auto-commit is off only when rollback support switched it off, so commit runs in
         // exactly that case.
         if (!conn.getAutoCommit())
            conn.commit();
      }
      catch (Exception e) {
         Util.log(new StringBuffer("OrderServlet.confirmOrder(): JDBC insert error. ")
               .append(e.toString()).toString());
         // Failures from SQL, from parsing or from a missing member or item record all land here;
         // without rollback support, each insert before the failure was already committed by
         // auto-commit.
         if (bRollback)
            try { conn.rollback(); } catch (Exception ex) { }
         order_id = -1;
      }
      finally {
         // Each cleanup step has its own try, so one failing call does not skip the rest.
         try { if (conn != null) conn.setAutoCommit(true); } catch (Exception ignore) { }
         try { if (result != null) result.close(); } catch (Exception ignore) { }
         try { if (prepstmt != null) prepstmt.close(); } catch (Exception ignore) { }
         try { if (conn != null) conn.close(); } catch (Exception ignore) { }
      }
      if (order_id == -1)
         return -1;

      // The confirmed header and detail go into the session for the page that shows the finished
      // order, and the cart is removed, so a repeated CONFIRM returns -1 for lack of a cart.
      session.removeValue("ConfirmedInfo");
      session.putValue("ConfirmedInfo", oinfo);
      session.removeValue("ConfirmedDetail");
      session.putValue("ConfirmedDetail", odetail);
      session.removeValue("Order");

      return order_id;
   }

   /**validate. Server-side check that all required fields are present
    * and that the expiry month and year are integers.
    */
   private boolean validate(HttpServletRequest request) {
      String payment_method = request.getParameter("PaymentMethod");
      String cardholder_name = request.getParameter("CardHolderName");
      String card_number = request.getParameter("CardNumber");
      String last_name = request.getParameter("LastName");
      String first_name = request.getParameter("FirstName");
      String telephone = request.getParameter("Phone");
      String address = request.getParameter("Address");
      // Util.isMissing decides what counts as absent; one missing field fails the whole check
      // without logging.
      if (Util.isMissing(payment_method) || Util.isMissing(cardholder_name) ||
            Util.isMissing(card_number) || Util.isMissing(last_name) ||
            Util.isMissing(first_name) || Util.isMissing(telephone) ||
            Util.isMissing(address))
         return false;
      // Parsing here guarantees that the same two parses in confirmOrder succeed.
      try {
         Integer.parseInt(request.getParameter("ExpiryMonth"));
         Integer.parseInt(request.getParameter("ExpiryYear"));
      }
      catch (Exception ex) {
         Util.log("OrderServlet.validate(): ExpiryMonth or ExpiryYear is not integer.");
         return false;
      }
      return true;
   }
}
