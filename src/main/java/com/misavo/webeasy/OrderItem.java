/*
 * Holds one line item of an order (order and item IDs, name, quantity and unit price), as read
 * from ORDER_ITEM by OrderBean.getOrderDetail.
 */
package com.misavo.webeasy;

public class OrderItem
{
	int order_id;
	int item_id;
	int qty;
	double item_price;
	String item_name = "";

	//===========================================================================
	public OrderItem()
	{
	}

	//===========================================================================
	public OrderItem(
		int item_id,
		int qty)
	{
		// This form leaves order_id and item_price at 0 and item_name as "".
		this.item_id = item_id;
		this.qty = qty;
	}

	//===========================================================================
	public OrderItem(
		int order_id,
		int item_id,
		String item_name,
		int qty,
		double price)
	{
		this.order_id = order_id;
		this.item_id = item_id;
		this.item_name = item_name;
		this.qty = qty;
		this.item_price = price;
	}

	//===========================================================================
	public int getOrderID()
	{
		return order_id;
	}

	//===========================================================================
	public int getItemID()
	{
		return item_id;
	}

	//===========================================================================
	public String getItemName()
	{
		// Returns a new String with the name's characters.
		return new String(item_name);
	}

	//===========================================================================
	public int getQty()
	{
		return qty;
	}

	//===========================================================================
	public double getItemPrice()
	{
		// This is the unit price; the line total that OrderBean sums in SQL is this value times
		// getQty().
		return item_price;
	}
}
