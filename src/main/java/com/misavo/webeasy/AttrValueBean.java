/*
 * Loads the value codes and descriptions stored for one attribute in one language from the
 * ATTR_VALUE table. refreshList fills the bean's vector, and getListSize and getAttrValueAt then
 * read it by index, so refreshList must run first for them to see any rows. getValueDes is a
 * separate single-row lookup that does not touch the list. Each query opens its own connection
 * from Util and closes it before returning.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class AttrValueBean {
	/**
	 * Holds one result row; both constructors leave the description as an empty string rather than
	 * null.
	 */
	public class AttrValue
	{
		int value_id;
		String value_des;
		public AttrValue()
		{
			value_des = "";
		}
		public AttrValue(int _value_id, String _value_des)
		{
			value_id = _value_id;
			value_des = "";
			if (_value_des != null)
				value_des = _value_des;
		}
		public int getValueID()
		{
			return value_id;
		}
		public String getValueDes()
		{
			return value_des;
		}
	}

	/**
	 * Rows from the last refreshList in ascending VALUE_ID order; empty until refreshList runs.
	 */
	Vector attr_value_list;

	public AttrValueBean() {
		attr_value_list = new Vector();
	}

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void refreshList(String attrId, int language) {
		// Clearing first means a failed query leaves only the rows read before the error, never
		// rows from an earlier attribute.
		attr_value_list.removeAllElements();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Util.getConnection();
			stmt = con.prepareStatement(new String(
					"SELECT VALUE_ID, VALUE_DES FROM ATTR_VALUE "
					+ "WHERE ATTR_ID = ? AND LANGUAGE = ? "
					+ "ORDER BY VALUE_ID" ) );
			stmt.setString(1, attrId);
			stmt.setInt(2, language);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int valueID = rs.getInt("VALUE_ID");
				String valueDes = rs.getString("VALUE_DES");
				AttrValue avalue = new AttrValue( valueID, valueDes);
				attr_value_list.addElement(avalue);
			}
		} catch (Exception e) {
			Util.log(new StringBuffer(
					"AttrValueBean.refreshList(): JDBC query error. ").append(
					e.toString()).toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception e) {
			}
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}
	}

	public int getListSize() {
		return attr_value_list.size();
	}

	/**
	 * Returns null and logs for an index outside 0 to size-1, for example index 3 on a
	 * three-element list.
	 */
	public AttrValue getAttrValueAt(int i) {
		if (i >= 0 && i < attr_value_list.size())
			return (AttrValue) attr_value_list.elementAt(i);
		Util.log(new StringBuffer(
				"AttrValueBean.getAttrValueAt(): AttrValueList index out of range. ").append(
				"Index=").append(Integer.toString(i)).toString());
		return null;
	}

	public String getValueDes( String attr_id, int value_id, int language)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// Stays an empty string when no row matches or the query fails; a NULL VALUE_DES column
		// comes back as null from getString.
		String value_des = "";
		try {
			conn = Util.getConnection();
			pstmt = conn.prepareStatement(new String("SELECT VALUE_DES FROM ATTR_VALUE WHERE ATTR_ID = ? AND VALUE_ID = ? AND LANGUAGE = ?" ));
			pstmt.setString(1, attr_id);
			pstmt.setInt(2, value_id);
			pstmt.setInt(3, language);
			rs = pstmt.executeQuery();
			if (rs.next() == true) {
				value_des = rs.getString("VALUE_DES");
			}

		} catch (Exception e) {
			Util.log(new StringBuffer("AttrValueBean.getValueDes(): JDBC error. ")
					.append(e.toString()).toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
		return value_des;
	}
}
