/*
 * Holds one order's header data from ORDER_INFO plus a computed total amount, as built by
 * OrderBean. Values are set only through the constructors and read through getters; there are no
 * setters. Each String field starts empty, and the full constructor overwrites it only with a
 * non-null argument, so the String getters never meet null and they return new String copies.
 */
package com.misavo.webeasy;

import java.sql.Timestamp;

public class OrderInfo
{
	int        order_id;
	/**
	 * These numeric defaults apply only to objects made by the no-argument constructor; the full
	 * constructor always overwrites them.
	 */
	int        language = 1;
	int        expiry_month = 1;
	int        expiry_year = 2000;
	Timestamp  order_time;
	/**
	 * Strings start empty, so a null column value passed to the full constructor leaves "" and not
	 * null.
	 */
	String     customer_id = "";
	String     customer_last_name = "";
	String     customer_first_name = "";
	String     payment_method = "";
	String     cardholder_name = "";
	String     card_number = "";
	String     recipient_last_name = "";
	String     recipient_first_name = "";
	String     recipient_phone = "";
	String     recipient_address = "";
	/**
	 * Supplied by the caller, which OrderBean computes from ORDER_ITEM rows; 0.0 by default.
	 */
	double     total_amount;

	//===========================================================================
	public OrderInfo()
	{
		// The epoch timestamp gives a non-null order time to the empty object that
		// OrderBean.getOrderInfo returns when no order is found.
		order_time = new Timestamp(0);
	}

	//===========================================================================
	public OrderInfo(
		int order_id,
		int language,
		Timestamp order_time,
		String customer_id,
		String customer_lname,
		String customer_fname,
		String payment_method,
		String cardholder_name,
		String card_number,
		int expiry_month,
		int expiry_year,
		String recipient_lname,
		String recipient_fname,
		String recipient_phone,
		String recipient_address,
		double total_amount)
	{
		this.order_id = order_id;
		this.language = language;
		// order_time is stored exactly as given, null included, unlike the String fields below.
		this.order_time = order_time;
		this.expiry_month = expiry_month;
		this.expiry_year = expiry_year;
		this.total_amount = total_amount;
		// Each null String argument keeps the field's empty default; for example, a NULL
		// RECIPIENT_PHONE column reads back as "".
		if (customer_id != null)
		{
			this.customer_id = customer_id;
		}
		if (customer_lname != null)
		{
			this.customer_last_name = customer_lname;
		}
		if (customer_fname != null)
		{
			this.customer_first_name = customer_fname;
		}
		if (payment_method != null)
		{
			this.payment_method = payment_method;
		}
		if (cardholder_name != null)
		{
			this.cardholder_name = cardholder_name;
		}
		if (card_number != null)
		{
			this.card_number = card_number;
		}
		if (recipient_lname != null)
		{
			this.recipient_last_name = recipient_lname;
		}
		if (recipient_fname != null)
		{
			this.recipient_first_name = recipient_fname;
		}
		if (recipient_phone != null)
		{
			this.recipient_phone = recipient_phone;
		}
		if (recipient_address != null)
		{
			this.recipient_address = recipient_address;
		}
	}

	//===========================================================================
	public int getOrderID()
	{
		return order_id;
	}

	//===========================================================================
	public int getLanguage()
	{
		return language;
	}

	//===========================================================================
	public int getExpiryMonth()
	{
		return expiry_month;
	}

	//===========================================================================
	public int getExpiryYear()
	{
		return expiry_year;
	}

	//===========================================================================
	public double getTotalAmount()
	{
		return total_amount;
	}

	//===========================================================================
	public Timestamp getOrderTime()
	{
		// Returns the stored Timestamp object itself, not a copy, and Timestamp is mutable, so
		// changes made through it show up in this OrderInfo.
		return order_time;
	}

	//===========================================================================
	public String getCustomerID()
	{
		// Returns a new String with the same characters; the field is never null here.
		return new String(customer_id);
	}

	//===========================================================================
	public String getCustomerLastName()
	{
		return new String(customer_last_name);
	}

	//===========================================================================
	public String getCustomerFirstName()
	{
		return new String(customer_first_name);
	}

	//===========================================================================
	public String getPaymentMethod()
	{
		return new String(payment_method);
	}

	//===========================================================================
	public String getCardholderName()
	{
		return new String(cardholder_name);
	}

	//===========================================================================
	public String getCardNumber()
	{
		return new String(card_number);
	}

	//===========================================================================
	public String getRecipientLastName()
	{
		return new String(recipient_last_name);
	}

	//===========================================================================
	public String getRecipientFirstName()
	{
		return new String(recipient_first_name);
	}

	//===========================================================================
	public String getRecipientPhone()
	{
		return new String(recipient_phone);
	}

	//===========================================================================
	public String getRecipientAddress()
	{
		return new String(recipient_address);
	}
}
