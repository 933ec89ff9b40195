/*
 * Searches categories and then items by keywords, keeping up to a requested number of hits in a
 * list that callers read by index. refreshList clears the list and splits the keywords on spaces.
 * It builds a LIKE condition over a name column and a description column, and binds every keyword
 * once per column before the language. Category hits come first; the item query runs only if room
 * remains, and each item hit carries its category name. The list and the counter are instance
 * state, so each bean holds one search at a time.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class SearchBean {
	/**
	 * One search hit; item_id 0 marks a category hit and any other value an item hit.
	 */
	public class SearchResult {
		int lang = 1;
		int cat_id;
		String cat_name = " ";
		int item_id;
		String item_name = " ";

		public SearchResult() {
		}

		public SearchResult(int cat_id, String cat_name, int lang) {
			this.cat_id = cat_id;
			this.cat_name = cat_name;
			this.item_id = 0;//itemid=0表示為類別
			this.item_name = " ";
			this.lang = lang;
		}

		public SearchResult(int cat_id, int item_id, String item_name, int lang) {
			this.cat_id = cat_id;
			this.item_id = item_id;
			this.item_name = item_name;
			this.lang = lang;
			CategoryBean catbean = new CategoryBean();
			// Each item hit looks up its category name through CategoryBean while it is
			// constructed, one lookup per item row.
			this.cat_name = catbean.getCategory(this.cat_id, this.lang).getCatName();
		}

		public int getLanguage() {
			return lang;
		}

		public int getCatID() {
			return cat_id;
		}

		public int getItemID() {
			return item_id;
		}

		public String getCatName() {
			return new String(cat_name);
		}

		public String getItemName() {
			return new String(item_name);
		}

	}

	/**
	 * Filled by refreshList and read through getListSize and getResultAt; it is emptied at the
	 * start of each search, so an early return leaves it empty.
	 */
	Vector result_list = new Vector();
	/**
	 * Count of hits added in the current search, shared by both queries to enforce max_records.
	 */
	int num_of_match;

	protected void finalize() throws Throwable {
		super.finalize();
	}

	public void refreshList(String keywords, int lang, int max_records) {
		result_list.removeAllElements();//清空原先存放結果的向量result_list
		//若輸入空白，則直接離開，不進行搜尋
		if (Util.isMissing(keywords)) {
			return;
		}
		//若指定的筆數小於1，則不顯示搜尋結果，直接離開
		if (max_records < 1) {
			return;
		}
		Connection conn = null;
		PreparedStatement prepstmt = null;
		ResultSet result = null;

		try {
			conn = Util.getConnection();
			// 搜尋商品的目錄.
			String condition1 = this.parseQuery("CAT_NAME", keywords);
			String condition2 = this.parseQuery("CAT_DES", keywords);
			String condition = new StringBuffer("(").append(condition1)
					.append(" OR ").append(condition2).append(")").toString();
			Vector tokens = this.splitKeywords(keywords);
			prepstmt = conn.prepareStatement(new String(
					"SELECT CAT_ID, CAT_NAME FROM CATEGORY_DESCRIPTION " + "WHERE "
							+ condition + " AND " + "LANGUAGE = ? ORDER BY CAT_NAME"));
			// condition1's placeholders come first, then condition2's, then the language; e.g.
			// "red shoe" binds %red%, %shoe%, %red%, %shoe% at 1 to 4 and lang at 5.
			int idx = this.bindKeywords(prepstmt, tokens, 1);
			idx = this.bindKeywords(prepstmt, tokens, idx);
			prepstmt.setInt(idx, lang);
			result = prepstmt.executeQuery();
			num_of_match = 0;
			while (result.next()) {
				int cat_id = result.getInt("CAT_ID");
				String cat_name = result.getString("CAT_NAME");
				result_list.addElement(new SearchResult(cat_id, cat_name, lang));
				num_of_match++;
				if (num_of_match >= max_records)
					break;
			}
			if (result != null)
				result.close();
			if (prepstmt != null) {
				prepstmt.close();
				prepstmt = null;
			}

			// The item search runs only if the categories left room; e.g. max_records 10 with 4
			// category hits allows at most 6 items.
			if (num_of_match < max_records) {
				// 搜尋商品的項目.
				condition1 = this.parseQuery("ITEM_NAME", keywords);
				condition2 = this.parseQuery("ITEM_DES", keywords);
				condition = new StringBuffer("(").append(condition1).append(" OR ")
						.append(condition2).append(")").toString();
				prepstmt = conn
						.prepareStatement(new String("SELECT A.ITEM_ID, "
								+ "A.ITEM_NAME, B.CAT_ID "
								+ "FROM ITEM_DESCRIPTION A, ITEM B WHERE " + condition
								+ " AND " + "LANGUAGE = ? AND A.ITEM_ID = B.ITEM_ID"
								+ " ORDER BY A.ITEM_NAME"));
				idx = this.bindKeywords(prepstmt, tokens, 1);
				idx = this.bindKeywords(prepstmt, tokens, idx);
				prepstmt.setInt(idx, lang);
				result = prepstmt.executeQuery();
				while (result.next()) {
					int item_id = result.getInt("ITEM_ID");
					String item_name = result.getString("ITEM_NAME");
					int cat_id = result.getInt("CAT_ID");
					result_list.addElement(new SearchResult(cat_id, item_id,
							item_name, lang));
					num_of_match++;
					if (num_of_match >= max_records)
						break;
				}
			}
		} catch (Exception e) {
			// On error the list keeps whatever hits were added before the failure.
			Util.log(new StringBuffer("SearchBean.refreshList(): JDBC error. ")
					.append(e.toString()).toString());
		} finally {
			try {
				if (result != null)
					result.close();
			} catch (Exception ignore) {
			}
			try {
				if (prepstmt != null)
					prepstmt.close();
			} catch (Exception ignore) {
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ignore) {
			}
		}
	}

	/** 取得搜尋結果的筆數 */
	public int getListSize() {
		return result_list.size();
	}

	/** 取得搜尋結果中指定順序上的一筆 */
	public SearchResult getResultAt(int n) {
		// Out-of-range indexes are logged and give null, so callers should stay below getListSize.
		if (n >= 0 && n < result_list.size()) {
			return(SearchResult)result_list.elementAt(n);
		} else {
			Util.log(new StringBuffer(
					"SearchBean.getResultAt(): ResultList index out of range. Index=")
					.append(Integer.toString(n)).toString());
			return null;
		}
	}

	/** 建立 SQL 指令當中的查詢條件. 比較符號為 LIKE. 我們透過 SEARCH 頁面接受使用者隨意輸入查詢的
	 * keywords. 其中, 允許空白來區隔關鍵字. 此方法會得到參數 keywords 中由一個空白所區隔的每一個 keyword,
	 * 並以 'OR' 關鍵字將其串起查詢. keywords 中的單引號被忽略, 且以雙引號括起來查詢的方式不被支持.
	 *
	 *@param field_name 欲查詢的資料庫欄位
	 *@param keywords 使用者於 SEARCH 頁面輸入的查詢關鍵字
	 *@return 一個字串, 指定了 sql 指令的 keyword 查詢條件
	 */
	private String parseQuery(String field_name, String keywords) {
		Vector tokens = splitKeywords(keywords);
		if (tokens.size() == 0)
			return "";
		// Example: field CAT_NAME with keywords "red shoe" gives "(CAT_NAME LIKE ? OR CAT_NAME
		// LIKE ?)".
		StringBuffer condition = new StringBuffer("(");
		for (int i = 0; i < tokens.size(); i++) {
			if (i > 0)
				condition.append(" OR ");
			condition.append(field_name).append(" LIKE ?");
		}
		condition.append(")");
		return condition.toString();
	}

	private Vector splitKeywords(String keywords) {
		Vector tokens = new Vector();
		if (Util.isMissing(keywords)) //若是空白或null
			return tokens;
		// Single quotes are stripped before splitting, and the trim keeps a leading space from
		// producing an empty token.
		String text = keywords.replace("'", "").trim(); //移除單引號
		// A double quote anywhere after the first character makes the method return no tokens at
		// all.
		if (text.indexOf('\"') > 0)
			return tokens;
		int pos = text.indexOf(' ');
		// After the trim, a space can never sit at position 0; each pass cuts one token and trims
		// the rest, so runs of spaces collapse, e.g. "a  b c" gives a, b, c.
		while (pos > 0) {//找text之間的空白,將關鍵字分開
			tokens.addElement(text.substring(0, pos)); //取得第一個token
			text = text.substring(pos + 1).trim();
			pos = text.indexOf(' ');//繼續找空白
		}
		tokens.addElement(text);
		return tokens;
	}

	private int bindKeywords(PreparedStatement prepstmt, Vector tokens, int start)
			throws java.sql.SQLException {
		int idx = start;
		for (int i = 0; i < tokens.size(); i++) {
			// Each token is wrapped in % so that LIKE matches it anywhere in the column value; the
			// returned index is the next free placeholder.
			prepstmt.setString(idx++, "%" + tokens.elementAt(i) + "%");
		}
		return idx;
	}
}
