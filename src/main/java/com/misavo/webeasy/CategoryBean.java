/*
 * Loads product categories from the CATEGORY table joined with CATEGORY_DESCRIPTION for one
 * language and holds them as Category value objects. refreshList fills the shared category_list
 * with the children of one parent, sorted by name. getListSize and getCategoryAt then read that
 * list by position, so refreshList must run first on each bean instance. getCategory fetches a
 * single category on its own connection without touching the list, and every query logs errors
 * instead of throwing them.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class CategoryBean {

	/**
	 * Holds one category row; the string fields start as empty strings and the full constructor
	 * keeps that default for any null column value, so a null column is stored as an empty string.
	 */
	public class Category {
		int cat_id;
		int parent_id;
		/**
		 * Language 1 is the default the no-argument constructor leaves in place.
		 */
		int lang = 1;
		String cat_name = "";
		String cat_des = "";
		String cat_image1 = "";
		String cat_image2 = "";
		String cat_template = "";
		String leaf_cat = "";

		public Category() {
		}

		public Category(int id, int parent, int language, String name, String des, String image1, String image2, String template, String leaf) {
			cat_id = id;
			parent_id = parent;
			lang = language;
			if (name != null)
				cat_name = name;
			if (des != null)
				cat_des = des;
			if (image1 != null)
				cat_image1 = image1;
			if (image2 != null)
				cat_image2 = image2;
			if (template != null)
				cat_template = template;
			if (leaf != null)
				leaf_cat = leaf;
		}

		public int getCatID() {
			return cat_id;
		}

		public int getParentID() {
			return parent_id;
		}

		/**
		 * Each string getter returns a new String equal to the field rather than the field object
		 * itself.
		 */
		public String getCatName() {
			return new String(cat_name);
		}

		public String getCatDes() {
			return new String(cat_des);
		}

		public String getCatImage1() {
			return new String(cat_image1);
		}

		public String getCatImage2() {
			return new String(cat_image2);
		}

		public String getCatTemplate() {
			return new String(cat_template);
		}

		public String getLeafCat() {
			return new String(leaf_cat);
		}

		public int getLanguage() {
			return lang;
		}

	}

	/**
	 * Raw Vector of Category objects shared by refreshList, getListSize and getCategoryAt; it
	 * stays empty until refreshList runs.
	 */
	Vector category_list = new Vector();

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void refreshList(int parent_id, int lang) {
		// Cleared before the query, so a failed query leaves the list empty or partly filled
		// rather than holding the previous parent's categories.
		category_list.removeAllElements();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {

			con = Util.getConnection();
			// The join keeps only categories with a description row in the requested language; a
			// category lacking one is left out of the list.
			stmt = con.prepareStatement(new String("SELECT A.CAT_ID, A.CAT_IMAGE1, A.CAT_IMAGE2, A.CAT_TEMPLATE, A.LEAF_CAT, B.CAT_NAME, B.CAT_DES FROM CATEGORY A, CATEGORY_DESCRIPTION B WHERE A.PARENT_ID = ? AND A.CAT_ID = B.CAT_ID AND B.LANGUAGE = ? ORDER BY B.CAT_NAME"));
			stmt.setInt(1, parent_id);
			stmt.setInt(2, lang);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int cat_id = rs.getInt("CAT_ID");
				String cat_image1 = rs.getString("CAT_IMAGE1");
				String cat_image2 = rs.getString("CAT_IMAGE2");
				String cat_template = rs.getString("CAT_TEMPLATE");
				String leaf_cat = rs.getString("LEAF_CAT");
				String cat_name = rs.getString("CAT_NAME");
				String cat_des = rs.getString("CAT_DES");
				Category category = new Category(cat_id, parent_id, lang, cat_name, cat_des, cat_image1, cat_image2, cat_template, leaf_cat);
				category_list.addElement(category);
			}
		} catch (Exception e) {
			Util.log(new StringBuffer("CategoryBean.refreshList(): JDBC query error. ").append(e.toString()).toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (con != null)
					con.close();
			} catch (Exception ignore) {
			}
		}

		return;
	}

	public int getListSize() {
		return category_list.size();
	}

	public Category getCategoryAt(int index) {
		// An index outside 0..size-1 is logged and answered with null, so callers must check the
		// result.
		if (0 <= index && index < category_list.size()) {
			return (Category) category_list.elementAt(index);
		} else {
			Util.log(new StringBuffer("CategoryBean.getCategoryAt(): CategoryList index out of range. Index=").append(Integer.toString(index)).toString());
			return null;
		}
	}

	public Category getCategory(int cat_id, int lang) {
		// Starts as an empty Category (ids 0, language 1, empty strings), which is what the caller
		// gets when no row matches or the query fails.
		Category category = new Category();
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Util.getConnection();
			stmt = con.prepareStatement(new String("SELECT A.PARENT_ID, A.CAT_IMAGE1, A.CAT_IMAGE2, A.CAT_TEMPLATE, A.LEAF_CAT, B.CAT_NAME, B.CAT_DES FROM CATEGORY A, CATEGORY_DESCRIPTION B WHERE A.CAT_ID = ? AND A.CAT_ID = B.CAT_ID AND B.LANGUAGE = ?"));
			stmt.setInt(1, cat_id);
			stmt.setInt(2, lang);
			rs = stmt.executeQuery();
			// Only the first row is read; cat_id and lang come from the arguments, not from the
			// row.
			if (rs.next()) {
				int parent_id = rs.getInt("PARENT_ID");
				String cat_image1 = rs.getString("CAT_IMAGE1");
				String cat_image2 = rs.getString("CAT_IMAGE2");
				String cat_template = rs.getString("CAT_TEMPLATE");
				String leaf_cat = rs.getString("LEAF_CAT");
				String cat_name = rs.getString("CAT_NAME");
				String cat_des = rs.getString("CAT_DES");
				category = new Category(cat_id, parent_id, lang, cat_name, cat_des, cat_image1, cat_image2, cat_template, leaf_cat);
			}
		} catch (Exception e) {
			Util.log(new StringBuffer("CategoryBean.getCategory(): JDBC query error. ").append(e.toString()).toString());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception ignore) {
			}
			try {
				if (stmt != null)
					stmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (con != null)
					con.close();
			} catch (Exception ignore) {
			}
		}

		return category;
	}

}
