/*
 * Handles admin requests that add, edit or remove a shop item, chosen by the Action parameter,
 * then redirects to a result page with ReturnCode=OK or FAILED. ADD and EDIT arrive as multipart
 * uploads: updateItem validates the fields, and insert or edit writes the ITEM and
 * ITEM_DESCRIPTION rows, taking the description from the body of an uploaded HTML file.
 * uploadImage then moves the uploaded images to the image folder under names built from the item
 * id. REMOVE deletes both rows and then the image files.
 */
package com.misavo.webeasy;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ItemAdminServlet extends HttpServlet {

	/**
	 * Return codes produced by updateItem and removeItem and checked by doPost to choose the
	 * ReturnCode in the redirect.
	 */
	static final int OK = 0;
	static final int FAILED = 1;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void destroy() {
		super.destroy();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {
		int retCode = FAILED;
		String action = null;
		String adminPage = Util.getAdminPage();
		String temp_dir = null;

		MultipartRequest multi = null;
		try {
			// Parse the form and get the file and parameter values
			action = "";
			temp_dir = Util.getPhysicalRoot();
			temp_dir += Util.getDirTemp();
			multi = new MultipartRequest(req, temp_dir);
			action = multi.getParameter("Action");
		} catch (Exception e) {
			// A plain, non-multipart request lands here; REMOVE needs no upload, so only other
			// actions log the parse error. multi stays null, so ADD or EDIT sent this way then
			// fail in updateItem.
			action = req.getParameter("Action");
			if (action == null || !action.equals("REMOVE"))
				Util.log(new StringBuffer("ItemAdminServlet.doPost(): Multipart form error, cannot upload file. ").append(
						e.toString()).toString());
		}
		// A null action keeps retCode FAILED and the default admin page; an unknown action also
		// fails and redirects to that default page.
		if (action != null) {
			if (action.equals("ADD")) {
				retCode = updateItem(action, multi);
				adminPage = Util.getAddItemPage();
			} else if (action.equals("EDIT")) {
				retCode = updateItem(action, multi);
				adminPage = Util.getEditItemPage();
			} else if (action.equals("REMOVE")) {
				retCode = removeItem(req);
				adminPage = Util.getRemoveItemPage();
			} else
				retCode = FAILED;
		}
		// An upload that was not moved to the image folder is not kept in temp
		if (multi != null) {
			Enumeration files = multi.getFileNames();
			while (files.hasMoreElements()) {
				File file = multi.getFile((String) files.nextElement());
				if (file != null)
					file.delete();
			}
		}
		if (retCode == OK) {
			Util.gotoAdminPage(adminPage, "ReturnCode=OK", req, res);
		} else {
			Util.gotoAdminPage(adminPage, "ReturnCode=FAILED", req, res);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException,
			IOException {

		doPost(req, res);

	}

	private int updateItem(String action, MultipartRequest multi) {
		// multi is null when the multipart parse failed, so ADD or EDIT sent as a plain form fails
		// here.
		if (multi == null || !validate(multi))
			return FAILED;

		int item_id = 0;
		int cat_id = 0;
		try {
			// ADD needs the target CatID and EDIT the existing ItemID; the other id stays 0.
			if (action.equals("ADD"))
				cat_id = Integer.parseInt(multi.getParameter("CatID"));
			if (action.equals("EDIT"))
				item_id = Integer.parseInt(multi.getParameter("ItemID"));
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.updateItem(): ItemID or CatID is not an integer. ").append(
					e.toString()).toString());
			return FAILED;
		}

		String item_name = multi.getParameter("ItemName");

		String item_html_file = multi.getFilesystemName("ItemHTML");
		String item_template = "ITEM1";
		boolean item_html_update = true;

		String item_image1_file = multi.getFilesystemName("ItemImage1");
		String item_image2_file = multi.getFilesystemName("ItemImage2");
		String item_image1 = null;
		String item_image2 = null;
		boolean item_image1_update = true;
		boolean item_image2_update = true;

		double item_price = 0;
		// Price is optional and defaults to 0; validate has already rejected a non-numeric value
		// before this parse.
		if (!Util.isMissing(multi.getParameter("ItemPrice")))
			item_price = new Double(multi.getParameter("ItemPrice")).doubleValue();

		if (action.equals("ADD")) {
			item_id = insert(cat_id, item_name, item_html_file, item_template, item_image1_file, item_image2_file,
					item_price);
			if (item_id == -1)
				return FAILED;
		}

		if (action.equals("EDIT")) {
			item_image1 = getItemImageName(item_id, item_image1_file, "ItemImage1");
			item_image2 = getItemImageName(item_id, item_image2_file, "ItemImage2");
			ItemBean itembean = new ItemBean();
			ItemBean.Item item = itembean.getItem(item_id, 1);
			// For the HTML file and each image, when no file was uploaded and the Nil checkbox is
			// not on, the stored value is kept and its update flag is cleared. With the checkbox
			// on and no file, the image name stays empty, so edit stores an empty name and deletes
			// the old image file.
			String check = multi.getParameter("NilHTML");
			if (Util.isMissing(item_html_file) && (check == null || !check.equals("on")))
				item_html_update = false;
			check = multi.getParameter("NilImage1");
			if (Util.isMissing(item_image1_file) && (check == null || !check.equals("on"))) {
				item_image1_update = false;
				item_image1 = item.getItemImage1();
			}
			check = multi.getParameter("NilImage2");
			if (Util.isMissing(item_image2_file) && (check == null || !check.equals("on"))) {
				item_image2_update = false;
				item_image2 = item.getItemImage2();
			}
			item_id = edit(item_id, item_name, item_html_file, item_template, item_image1, item_image2, item_price,
					item_html_update, item_image1_update, item_image2_update);
			if (item_id == -1)
				return FAILED;
		}
		// Images are moved only after the rows are written, because for ADD the file name depends
		// on the id that insert returns; uploadImage does nothing for a field with no file.
		if (item_image1_update)
			uploadImage(multi, item_id, "ItemImage1");
		if (item_image2_update)
			uploadImage(multi, item_id, "ItemImage2");

		return OK;
	}

	/**
	 * Synchronized on the servlet instance, so concurrent requests to it run the max-id read and
	 * both inserts one at a time. Returns the new item id, or -1 when the HTML body cannot be read
	 * or any SQL step fails.
	 */
	private synchronized int insert(int cat_id, String item_name, String item_html_file, String item_template,
			String item_image1_file, String item_image2_file, double item_price) {
		int item_id = 1;
		String item_image1 = null;
		String item_image2 = null;
		String item_des = getItemDes(item_html_file);
		if (item_des == null)
			return -1;
		Reader reader = new StringReader(item_des);
		int length = item_des.length();

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			con = Util.getConnection();
			// Auto-commit is turned off only with rollback support, so both inserts commit or roll
			// back together; otherwise each statement commits on its own.
			if (Util.getRollBackSupport())
				con.setAutoCommit(false);
			// The new id is one above the current maximum. On an empty table MAX is NULL, NULL + 1
			// is NULL, and getInt returns 0 for SQL NULL, which the check below turns into 1.
			stmt = con.prepareStatement(new String("SELECT (MAX(ITEM_ID) + 1) as MAX_ITEMID FROM ITEM"));
			rs = stmt.executeQuery();
			if (rs.next()) {
				item_id = rs.getInt("MAX_ITEMID");
				if (item_id == 0)
					item_id = 1; // The first item in the mall
			}
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();

			// Image names depend on the new id: id 42 with upload photo.png gives i42A.png for the
			// first field.
			item_image1 = getItemImageName(item_id, item_image1_file, "ItemImage1");
			item_image2 = getItemImageName(item_id, item_image2_file, "ItemImage2");
			stmt = con.prepareStatement(new String("INSERT INTO ITEM (ITEM_ID, CAT_ID, ITEM_TEMPLATE, ITEM_IMAGE1, ITEM_IMAGE2, ITEM_PRICE) VALUES (?, ?, ?, ?, ?, ?)"));
			stmt.setInt(1, item_id);
			stmt.setInt(2, cat_id);
			stmt.setString(3, item_template);
			stmt.setString(4, item_image1);
			stmt.setString(5, item_image2);
			stmt.setDouble(6, item_price);
			stmt.executeUpdate();
			if (stmt != null)
				stmt.close();

			int lang = 1;
			stmt = con.prepareStatement(new String("INSERT INTO ITEM_DESCRIPTION (ITEM_ID, LANGUAGE, ITEM_NAME, ITEM_DES) VALUES (?, ?, ?, ?)"));
			stmt.setInt(1, item_id);
			stmt.setInt(2, lang);
			stmt.setString(3, item_name);

			// An empty description, as when no HTML was uploaded, is stored as a single space;
			// otherwise it is streamed, with setString as a fallback when the driver rejects a
			// character stream.
			if (length == 0) {
				stmt.setString(4, " ");
			} else {
				try {
					stmt.setCharacterStream(4, reader, length);
				} catch (Exception e) {
					stmt.setString(4, item_des);
				}
			}
			stmt.executeUpdate();
			// Commits only when auto-commit was turned off above.
			if (!con.getAutoCommit())
				con.commit();
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.insert(): JDBC insert error. ").append(e.toString()).toString());
			if (Util.getRollBackSupport()) {
				try {
					con.rollback();
				} catch (Exception ignore) {
				}
			}
			item_id = -1;
		} finally {
			try {
				// Restores auto-commit before the connection is closed, whether or not the
				// transaction succeeded.
				if (con != null)
					con.setAutoCommit(true);
			} catch (Exception ignore) {
			}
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
		try {
			if (reader != null)
				reader.close();
		} catch (Exception ignore) {
		}
		return item_id;
	}

	/**
	 * Updates an existing item's ITEM row and its language 1 ITEM_DESCRIPTION row, returning
	 * item_id or -1 on failure. The current row is read first so an unchanged description can be
	 * reused and the old image files found.
	 */
	private int edit(int item_id, String item_name, String item_html_file, String item_template, String item_image1,
			String item_image2, double item_price, boolean item_html_update, boolean item_image1_update,
			boolean item_image2_update) {
		ItemBean itembean = new ItemBean();
		ItemBean.Item item = itembean.getItem(item_id, 1);
		// Old image names are captured before the update, since afterwards the row holds the new
		// ones.
		String old_item_image1 = item.getItemImage1();
		String old_item_image2 = item.getItemImage2();

		String item_des = null;
		// When no new HTML was uploaded, the stored description is written back unchanged.
		if (item_html_update)
			item_des = getItemDes(item_html_file);
		else
			item_des = item.getItemDes();
		if (item_des == null)
			return -1;
		Reader reader = new StringReader(item_des);
		int length = item_des.length();

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Util.getConnection();
			if (Util.getRollBackSupport())
				con.setAutoCommit(false);

			stmt = con.prepareStatement(new String("UPDATE ITEM SET ITEM_TEMPLATE = ?, ITEM_IMAGE1 = ?, ITEM_IMAGE2 = ?, ITEM_PRICE = ? WHERE ITEM_ID = ?"));
			stmt.setString(1, item_template);
			stmt.setString(2, item_image1);
			stmt.setString(3, item_image2);
			stmt.setDouble(4, item_price);
			stmt.setInt(5, item_id);
			stmt.executeUpdate();
			if (stmt != null)
				stmt.close();

			int lang = 1;
			stmt = con.prepareStatement(new String("UPDATE ITEM_DESCRIPTION SET ITEM_NAME = ?, ITEM_DES = ? WHERE ITEM_ID = ? AND LANGUAGE = ?"));
			stmt.setString(1, item_name);
			if (length == 0) {
				stmt.setString(2, " ");
			} else {
				try {
					stmt.setCharacterStream(2, reader, length);
				} catch (Exception e) {
					stmt.setString(2, item_des);
				}
			}
			stmt.setInt(3, item_id);
			stmt.setInt(4, lang);
			stmt.executeUpdate();
			if (!con.getAutoCommit())
				con.commit();
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.edit(): JDBC update error. ").append(e.toString()).toString());
			if (Util.getRollBackSupport()) {
				try {
					con.rollback();
				} catch (Exception ignore) {
				}
			}
			item_id = -1;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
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
		try {
			if (reader != null)
				reader.close();
		} catch (Exception ignore) {
		}
		// When the update did not complete, no image files are deleted.
		if (item_id == -1)
			return -1;

		// An empty new name with its update flag set means the Nil checkbox cleared that image, so
		// the old file is deleted; a replaced image is overwritten by uploadImage instead.
		if (Util.isMissing(item_image1) && item_image1_update)
			removeImage(old_item_image1);
		if (Util.isMissing(item_image2) && item_image2_update)
			removeImage(old_item_image2);

		return item_id;
	}

	private int removeItem(HttpServletRequest req) {
		int item_id = 0;
		try {
			// REMOVE reads ItemID from the plain request, not from a multipart form.
			item_id = Integer.parseInt(req.getParameter("ItemID"));
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.removeItem(): ItemID is not an integer. ").append(e.toString())
					.toString());
			return FAILED;
		}

		// Get file names of the item images to remove
		ItemBean itembean = new ItemBean();
		ItemBean.Item item = itembean.getItem(item_id, 1);
		String item_image1 = item.getItemImage1();
		String item_image2 = item.getItemImage2();

		Connection con = null;
		PreparedStatement stmt = null;

		try {
			con = Util.getConnection();
			if (Util.getRollBackSupport())
				con.setAutoCommit(false);
			// Description rows for every language go first, then the item row, both in one
			// transaction when rollback is supported.
			stmt = con.prepareStatement(new String("DELETE FROM ITEM_DESCRIPTION WHERE ITEM_ID = ?"));
			stmt.setInt(1, item_id);
			stmt.executeUpdate();
			if (stmt != null)
				stmt.close();

			stmt = con.prepareStatement(new String("DELETE FROM ITEM WHERE ITEM_ID = ?"));
			stmt.setInt(1, item_id);
			stmt.executeUpdate();

			if (!con.getAutoCommit())
				con.commit();
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.removeItem(): JDBC delete error. ").append(e.toString())
					.toString());
			if (Util.getRollBackSupport()) {
				try {
					con.rollback();
				} catch (Exception ignore) {
				}
			}
			// Returning here still runs the finally block and skips the file removal below,
			// leaving the image files in place.
			return FAILED;
		} finally {
			try {
				if (con != null)
					con.setAutoCommit(true);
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
		// Files are deleted only after the rows are gone; removeImage skips empty names.
		removeImage(item_image1);
		removeImage(item_image2);

		return OK;
	}

	private void removeImage(String imagefile) {
		if (Util.isMissing(imagefile))
			return;
		// Image files live at the physical root plus the image folder, joined with a slash.
		String filename = Util.getPhysicalRoot() + Util.getDirImage() + "/" + imagefile;
		File file = new File(filename);
		if (file != null)
			file.delete();
	}

	private boolean validate(MultipartRequest multi) {

		// The item name is required; the price is optional but must parse as a Double when
		// present.
		if (Util.isMissing(multi.getParameter("ItemName"))) {
			Util.log("ItemAdminServlet.validate(): Item name is missing.");
			return false;
		}
		if (!Util.isMissing(multi.getParameter("ItemPrice"))) {
			try {
				new Double(multi.getParameter("ItemPrice")).doubleValue();
			} catch (Exception e) {
				Util.log("ItemAdminServlet.validate(): Item price is not numeric.");
				return false;
			}
		}

		return true;
	}

	private String getItemImageName(int id, String filename, String fieldname) {
		// No file gives an empty name, which edit stores to clear that image.
		if (Util.isMissing(filename))
			return "";
		String ext = "";
		String item_image = null;
		// The text after the last dot is the extension; a name with no dot, or only a leading dot
		// such as .png, gets none.
		if (filename.lastIndexOf('.') > 0) {
			ext = filename.substring(filename.lastIndexOf('.') + 1);
		}
		if (!ext.toLowerCase().matches("gif|jpg|jpeg|png|bmp|webp"))
			ext = ""; // only an image's extension is kept, so no upload becomes a page the server runs
		// Example: id 42 and photo.JPG give i42A.JPG, keeping the upload's case, while id 42 and
		// notes.txt give i42A. with an empty extension.
		if (fieldname.equals("ItemImage1"))
			item_image = new StringBuffer("i").append(Integer.toString(id)).append("A.").append(ext).toString();
		else
			// Any other field name is treated as ItemImage2
			item_image = new StringBuffer("i").append(Integer.toString(id)).append("B.").append(ext).toString();
		return item_image;
	}

	private void uploadImage(MultipartRequest multi, int item_id, String fieldName) {
		// getFile is null when nothing was uploaded for this field, and the stored image is then
		// left untouched.
		File image = multi.getFile(fieldName);
		if (image != null) {
			String item_image = getItemImageName(item_id, multi.getFilesystemName(fieldName), fieldName);
			String new_filename = Util.getPhysicalRoot() + Util.getDirImage() + "/" + item_image;
			File target = new File(new_filename);
			// An existing file of the same name is deleted first, since File.renameTo onto an
			// existing file fails on some platforms.
			if (target.exists())
				target.delete();
			image.renameTo(target);
		}
	}

	private String getItemDes(String item_html_file) {
		// No HTML file gives an empty description, which insert and edit store as a single space.
		if (Util.isMissing(item_html_file))
			return "";
		String filename = Util.getPhysicalRoot() + Util.getDirTemp() + "/" + item_html_file;
		File file = new File(filename);
		if (file == null) {
			Util.log("ItemAdminServlet.getItemDes(): HTML file not uploaded.");
			return null;
		}
		InputStreamReader reader = null;
		String html = "";
		try {
			// Reads with the platform default charset in chunks of up to 4096 characters until
			// read returns -1.
			reader = new InputStreamReader(new FileInputStream(file));
			char buf[] = new char[4096];
			int count;
			count = reader.read(buf);
			while (count > 0) {
				html = new StringBuffer(html).append(new String(buf, 0, count)).toString();
				count = reader.read(buf);
			}
			reader.close();
		} catch (Exception e) {
			Util.log(new StringBuffer("ItemAdminServlet.getItemDes(): HTML file error. ").append(e.toString())
					.toString());
			return null;
		}
		// Only the all-lowercase or all-uppercase tag forms are found, lowercase first; the kept
		// text runs from the opening tag through the whole closing tag.
		int start = html.indexOf("<body>");
		if (start == -1)
			start = html.indexOf("<BODY>");
		if (start == -1) {
			Util.log("ItemAdminServlet.getItemDes(): HTML file has no <body> or <BODY> tag.");
			return null;
		}
		int end = html.indexOf("</body>");
		if (end == -1)
			end = html.indexOf("</BODY>");
		if (end == -1) {
			Util.log("ItemAdminServlet.getItemDes(): HTML file has no </body> or </BODY> tag.");
			return null;
		}
		// point at the last character of the closing tag
		end += 6;
		if (start > end) {
			Util.log("ItemAdminServlet.getItemDes(): Invalid position of body tags.");
			return null;
		}
		// Example: <body> at 10 and </body> at 100 give end 106 and substring(10, 107), so both
		// tags are included.
		String body = html.substring(start, end + 1);
		// The uploaded temp file is deleted here only when a body was extracted.
		file.delete(); // delete the uploaded HTML file
		return body;
	}
}
