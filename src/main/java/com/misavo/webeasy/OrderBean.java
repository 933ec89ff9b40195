/*
 * Reads orders from ORDER_INFO and totals their prices from ORDER_ITEM, for list and detail views.
 * refreshInfoList fills this instance's order_info_list, which getInfoListSize and getOrderInfoAt
 * then read, so it must run before those accessors return anything. getMinOrderID and
 * getMaxOrderID turn a time window into an ID range, and getCount counts orders in the same
 * inclusive ID bounds that refreshInfoList takes. getOrderInfo and getOrderDetail fetch a single
 * order and its line items. Every method gets its own connections from Util, closes them in
 * finally, and on a database error logs it and returns its default or what it had built so far.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Vector;

public class OrderBean
{
	/**
	 * Holds the OrderInfo objects from the last refreshInfoList call, in ascending ORDER_ID order;
	 * it belongs to this bean instance and is replaced on each refresh.
	 */
	Vector order_info_list = new Vector();

	protected void finalize()
		throws Throwable
	{
		super.finalize();
	}

	//===========================================================================
	public void refreshInfoList(
		int min_order_id,
		int max_order_id,
		int count)
	{
		// The old list is cleared first, so an error part way through leaves only the orders read
		// before it, never a mix with earlier results.
		order_info_list.removeAllElements();
		OrderInfo order_info;
		Connection conn = null;
		Connection conn2 = null;
		PreparedStatement prepStmt = null;
		PreparedStatement prepStmt2 = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		try
		{
			conn = Util.getConnection();
			// A second connection runs the per-order total query, so resultSet on conn stays open
			// while ORDER_ITEM is queried for each row.
			conn2 = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
			"SELECT * FROM ORDER_INFO WHERE ORDER_ID >= ? AND ORDER_ID <= ? ORDER BY ORDER_ID"));
			// Both bounds are inclusive: with 10 and 20, order 20 is included.
			prepStmt.setInt(1, min_order_id);
			prepStmt.setInt(2, max_order_id);
			resultSet = prepStmt.executeQuery();
			int counter = 0;
			while (resultSet.next())
			{
				int order_id = resultSet.getInt("ORDER_ID");
				int language = resultSet.getInt("LANGUAGE");
				Timestamp order_time = resultSet.getTimestamp("ORDER_TIME");
				String customer_id = resultSet.getString("CUSTOMER_ID");
				String customer_lname = resultSet.getString("CUSTOMER_LAST_NAME");
				String customer_fname = resultSet.getString("CUSTOMER_FIRST_NAME");
				String payment_method = resultSet.getString("PAYMENT_METHOD");
				String cardholder_name = resultSet.getString("CARDHOLDER_NAME");
				String card_number = resultSet.getString("CARD_NUMBER");
				int expiry_month = resultSet.getInt("EXPIRY_MONTH");
				int expiry_year = resultSet.getInt("EXPIRY_YEAR");
				String recipient_lname = resultSet.getString("RECIPIENT_LAST_NAME");
				String recipient_fname = resultSet.getString("RECIPIENT_FIRST_NAME");
				String recipient_phone = resultSet.getString("RECIPIENT_PHONE");
				String recipient_address = resultSet.getString("RECIPIENT_ADDRESS");
				// Stays 0.0 when the order has no ORDER_ITEM rows, because the grouped query then
				// returns no row. Unlike getOrderInfo, this total is not rounded to cents.
				double total_amount = 0.0;

				//Compute the total amount for each order
				prepStmt2 = conn2.prepareStatement(new String(
				"SELECT ORDER_ID, SUM(ITEM_PRICE * QTY) AS TOTAL_AMOUNT FROM ORDER_ITEM WHERE ORDER_ID = ? GROUP BY ORDER_ID"));
				prepStmt2.setInt(1, order_id);
				resultSet2 = prepStmt2.executeQuery();
				if (resultSet2.next())
				{
					total_amount = resultSet2.getDouble("TOTAL_AMOUNT");
				}
				if (resultSet2 != null)
				{
					resultSet2.close();
					resultSet2 = null;
				}
				if (prepStmt2 != null)
				{
					prepStmt2.close();
					prepStmt2 = null;
				}
				order_info = new OrderInfo(
					order_id,
					language,
					order_time,
					customer_id,
					customer_lname,
					customer_fname,
					payment_method,
					cardholder_name,
					card_number,
					expiry_month,
					expiry_year,
					recipient_lname,
					recipient_fname,
					recipient_phone,
					recipient_address,
					total_amount);
				order_info_list.addElement(order_info);
				counter++;
				// The limit is checked after each add, so with count 3 the loop stops once the
				// third order is in the list, even if more orders match the range.
				if (counter >= count)
				{
					break;
				}
			}
		}
    	catch (Exception e)
    	{
			Util.log("OrderBean.refreshInfoList(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (resultSet2 != null) resultSet2.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (prepStmt2 != null) prepStmt2.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
			try {if (conn2 != null) conn2.close();} catch (Exception e) {}
		}
	}

	//===========================================================================
	public int getInfoListSize()
	{
		return order_info_list.size();
	}

	//===========================================================================
	public OrderInfo getOrderInfoAt(int index)
	{
		// Out-of-range indexes, including any index on an empty list, are logged and return null
		// instead of throwing, so callers must check for null.
		if ((index < 0) || (index >= order_info_list.size()))
		{
			Util.log("OrderBean.getOrderInfoAt(): OrderInfoList index out of range. Index=" +
				Integer.toString(index));
			return null;
		}
		return (OrderInfo)order_info_list.elementAt(index);
	}

	//===========================================================================
	public int getMinOrderID(Timestamp order_time)
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		// Fallback returned when no order is at or after order_time, or when the query fails.
		int min_order_id = 1410065407;
		try
		{
			conn = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
			"SELECT MIN(ORDER_ID) AS MIN_ID FROM ORDER_INFO WHERE ORDER_TIME >= ?"));
			prepStmt.setTimestamp(1, order_time);
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				min_order_id = resultSet.getInt("MIN_ID");
				// MIN over no rows is NULL, which getInt reads as 0, so any result of 0 or less
				// switches back to the fallback.
				if (min_order_id <= 0)
				{
					min_order_id = 1410065407;
				}
			}
		}
    	catch (Exception e)
    	{
			Util.log("OrderBean.getMinOrderID(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		return min_order_id;
	}

	//===========================================================================
	public int getMaxOrderID(Timestamp order_time)
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		// Returns 0 when no order is at or before order_time: MAX over no rows is NULL, and getInt
		// reads NULL as 0.
		int max_order_id = 0;
		try
		{
			conn = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
			"SELECT MAX(ORDER_ID) AS MAX_ID FROM ORDER_INFO WHERE ORDER_TIME <= ?"));
			prepStmt.setTimestamp(1, order_time);
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				max_order_id = resultSet.getInt("MAX_ID");
			}
		}
    	catch (Exception e)
    	{
			Util.log("OrderBean.getMaxOrderID(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		return max_order_id;
	}

	//===========================================================================
	public int getCount(int min_order_id, int max_order_id)
	{
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		int count = 0;
		try
		{
			conn = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
			"SELECT COUNT(*) AS ORDER_COUNT FROM ORDER_INFO WHERE ORDER_ID >= ? AND ORDER_ID <= ?"));
			// With bounds 10 and 12 and orders 10, 11 and 12 present, the count is 3.
			prepStmt.setInt(1, min_order_id);
			prepStmt.setInt(2, max_order_id);
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				count = resultSet.getInt("ORDER_COUNT");
			}
		}
    	catch (Exception e)
    	{
			Util.log("OrderBean.getCount(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		return count;
	}

	//===========================================================================
	public OrderInfo getOrderInfo(int order_id)
	{
		// Starts as a default OrderInfo (ID 0, order time at the epoch, empty strings), which is
		// returned unchanged when no order has this ID or the query fails.
		OrderInfo order_info = new OrderInfo();
		Connection conn = null;
		Connection conn2 = null;
		PreparedStatement prepStmt = null;
		PreparedStatement prepStmt2 = null;
		ResultSet resultSet = null;
		ResultSet resultSet2 = null;
		try
		{
			conn = Util.getConnection();
			conn2 = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
			"SELECT * FROM ORDER_INFO WHERE ORDER_ID = ?"));
			prepStmt.setInt(1, order_id);
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				int language = resultSet.getInt("LANGUAGE");
				Timestamp order_time = resultSet.getTimestamp("ORDER_TIME");
				String user_id = resultSet.getString("CUSTOMER_ID");
				String last_name = resultSet.getString("CUSTOMER_LAST_NAME");
				String first_name = resultSet.getString("CUSTOMER_FIRST_NAME");
				String payment_method = resultSet.getString("PAYMENT_METHOD");
				String cardholder_name = resultSet.getString("CARDHOLDER_NAME");
				String card_number = resultSet.getString("CARD_NUMBER");
				int expiry_month = resultSet.getInt("EXPIRY_MONTH");
				int expiry_year = resultSet.getInt("EXPIRY_YEAR");
				String recipient_lname = resultSet.getString("RECIPIENT_LAST_NAME");
				String recipient_fname = resultSet.getString("RECIPIENT_FIRST_NAME");
				String recipient_phone = resultSet.getString("RECIPIENT_PHONE");
				String recipient_address = resultSet.getString("RECIPIENT_ADDRESS");
				double total_amount = 0.0;

				//Compute the total amount for each order
				prepStmt2 = conn2.prepareStatement(new String(
				"SELECT ORDER_ID, SUM(ITEM_PRICE * QTY) AS TOTAL_AMOUNT FROM ORDER_ITEM WHERE ORDER_ID = ? GROUP BY ORDER_ID"));
				prepStmt2.setInt(1, order_id);
				resultSet2 = prepStmt2.executeQuery();
				if (resultSet2.next())
				{
					total_amount = resultSet2.getDouble("TOTAL_AMOUNT");
					// Rounds to two decimals: a sum of 19.987 becomes 1998.7, rounds to 1999 and
					// gives 19.99.
					total_amount = Math.round(total_amount * 100) / 100.0;
				}
				if (resultSet2 != null)
				{
					resultSet2.close();
					resultSet2 = null;
				}
				if (prepStmt2 != null)
				{
					prepStmt2.close();
					prepStmt2 = null;
				}
				order_info = new OrderInfo(
					order_id,
					language,
					order_time,
					user_id,
					last_name,
					first_name,
					payment_method,
					cardholder_name,
					card_number,
					expiry_month,
					expiry_year,
					recipient_lname,
					recipient_fname,
					recipient_phone,
					recipient_address,
					total_amount);
			}
		}
    	catch (Exception e)
    	{
			Util.log("OrderBean.getOrderInfo(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (resultSet2 != null) resultSet2.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (prepStmt2 != null) prepStmt2.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
			try {if (conn2 != null) conn2.close();} catch (Exception e) {}
		}
		return order_info;
	}

	//===========================================================================
	public Vector getOrderDetail(int order_id)
	{
		// Items come back in whatever order the database returns them, since the query has no
		// ORDER BY.
		Vector detail = new Vector();
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		try
		{
			conn = Util.getConnection();
			prepStmt = conn.prepareStatement(new String(
				"SELECT ORDER_ID, ITEM_ID, ITEM_NAME, QTY, ITEM_PRICE FROM ORDER_ITEM WHERE ORDER_ID = ?"));
			prepStmt.setInt(1, order_id);
			resultSet = prepStmt.executeQuery();
			while (resultSet.next())
			{
				int item_id = resultSet.getInt("ITEM_ID");
				String item_name = resultSet.getString("ITEM_NAME");
				int qty = resultSet.getInt("QTY");
				double item_price = resultSet.getDouble("ITEM_PRICE");
				detail.addElement(new OrderItem(
					order_id,
					item_id,
					item_name,
					qty,
					item_price));
			}
			// The finally block still runs after this return and closes the statement and
			// connection.
			return detail;
		}
		catch (Exception e)
		{
			Util.log("OrderBean.getOrderDetail(): JDBC query error. " + e.toString());
		}
		finally
		{
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		// Reached only after an error; it returns the items read before the error, or an empty
		// vector.
		return detail;
	}
}
