/*
 * Handles admin add, edit and remove requests for catalog categories and redirects to a result
 * page with ReturnCode=OK or FAILED. doPost parses a multipart form into a temp folder, dispatches
 * on the Action parameter, then deletes whatever uploads are still in temp. Add and edit go
 * through updateCat, which writes CATEGORY and CATEGORY_DESCRIPTION rows through insert or edit
 * and then moves uploaded images into the image folder under names built by getCatImageName.
 * Remove deletes a category with its items and descriptions over one connection, and deletes the
 * image files it collected only after that succeeds. Where Util reports rollback support, each
 * write runs as one transaction.
 */
package com.misavo.webeasy;

import com.oreilly.servlet.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CategoryAdminServlet extends HttpServlet {
	/**
	 * Status codes returned by updateCat and removeCat and mapped to the ReturnCode query
	 * parameter.
	 */
	final static int OK = 0;

	final static int FAILED = 1;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void destroy() {
		super.destroy();
	}
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
			MultipartRequest mreq = null;
			int status = FAILED;
			// Remains the redirect target when Action is missing or unknown, and status then stays
			// FAILED.
			String admin_page = Util.getAdminPage();
			String action;
			try {
				String dir = new StringBuffer( String.valueOf(Util.getPhysicalRoot()) )
						.append( Util.getDirTemp() ).toString();
				// Saves uploaded files into the temp folder under the physical root; a request
				// that is not multipart throws here and control goes to the catch block.
				mreq = new MultipartRequest(req, dir);
				action = mreq.getParameter("Action");
			} catch (Exception e) {
				// A remove request is not a multipart form, so no log is needed for it
				action = req.getParameter("Action");
				if (!(action != null && action.equals("REMOVE")))
					Util.log(new StringBuffer(
							"CategoryAdminServlet.doPost(): ").append(
							"Multipart form error, ").append(
							"cannot upload file. ").append(e.toString())
							.toString());
			}
			if (action != null) {
				if (action.equals("ADD")) {
					// mreq is still null here if parsing failed, and updateCat then returns
					// FAILED.
					status = updateCat(action, mreq);
					admin_page = Util.getAddCatPage();
				} else if (action.equals("EDIT")) {
					status = updateCat(action, mreq);
					admin_page = Util.getEditCatPage();
				} else if (action.equals("REMOVE")) {
					// removeCat reads CatID from the plain request, not from mreq.
					status = removeCat(req);
					admin_page = Util.getRemoveCatPage();
				}
			}
			// An upload that was not moved to the image folder is not kept in temp
			if (mreq != null) {
				Enumeration files = mreq.getFileNames();
				while (files.hasMoreElements()) {
					File f = mreq.getFile((String) files.nextElement());
					if (f != null) f.delete();
				}
			}
			if (status == OK)
				Util.gotoAdminPage(admin_page, "ReturnCode=OK", req, resp);
			else
				Util.gotoAdminPage(admin_page, "ReturnCode=FAILED", req, resp);
	}
	/**
	 * GET requests take the same path as POST.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}
	private int updateCat(String action, MultipartRequest mreq) {
		// Only CatName is checked here; a missing or bad CatID or ParentID is caught by the parse
		// below.
		if (mreq == null || validate(mreq) == false)
			return (FAILED);

		int cat_id = 0;
		int parent_id = 0;
		try {
			if (action.equals("ADD")) {
				// A missing or non-numeric id throws here, for example parseInt(null), and the
				// request fails before any database work.
				parent_id = Integer.parseInt(mreq.getParameter("ParentID"));
			}
			if (action.equals("EDIT")) {
				cat_id = Integer.parseInt(mreq.getParameter("CatID"));
			}
		} catch (Exception e) {
			Util.log(new StringBuffer(
			"CategoryAdminServlet.updateCat(): ")
					.append("CatID or ParentID is not an integer. ").append(
					e.toString()).toString());
			return (FAILED);
		}

		String cat_name = mreq.getParameter("CatName");
		String cat_des = mreq.getParameter("CatDes");
		if (cat_des == null) cat_des = "";
		// The checkbox value counts only when it is exactly "on"; any other value or absence
		// stores "N".
		String leaf_cat = "N";
		String temp = mreq.getParameter("LeafCat");
		if (temp != null && temp.equals("on") ) leaf_cat = "Y";


		String cat_template = null;
		// A category with a description gets the CAT_DES template, one without gets CAT_LIST.
		if (Util.isMissing(cat_des))
			cat_template = "CAT_LIST";
		else
			cat_template = "CAT_DES";

		// Names of the uploaded files as saved by the multipart parser; only their extension is
		// carried into the stored name.
		String cat_image1 = mreq.getFilesystemName("CatImage1");
		String cat_image2 = mreq.getFilesystemName("CatImage2");

		// For ADD both flags stay true; uploadImage does nothing for a field with no file.
		boolean update_image1 = true;
		boolean update_image2 = true;

		if (action.equals("ADD")) {
			cat_id = insert(parent_id, cat_name, cat_des, cat_template, leaf_cat,
					cat_image1, cat_image2);
			if (cat_id == -1)
				return (FAILED);
		}
		if (action.equals("EDIT")) {
			// Empty strings when no file was sent, which stores a cleared image only if the
			// matching NilImage box is ticked.
			String image1 = getCatImageName(cat_id, cat_image1, "CatImage1");
			String image2 = getCatImageName(cat_id, cat_image2, "CatImage2");

			// Loaded in language 1 so the current image names can be kept when nothing changes.
			CategoryBean.Category cat = (new CategoryBean()).getCategory(
					cat_id, 1);

			// Keep the current image unless a new one is uploaded or removal is requested
			String nil1 = mreq.getParameter("NilImage1");
			if (Util.isMissing(cat_image1) && !(nil1 != null && nil1.equals("on")) ) {
				update_image1 = false;
				image1 = cat.getCatImage1();
			}
			String nil2 = mreq.getParameter("NilImage2");
			if (Util.isMissing(cat_image2) && !(nil2 != null && nil2.equals("on")) ) {
				update_image2 = false;
				image2 = cat.getCatImage2();
			}
			// edit returns -1 on failure and the category id otherwise.
			if (edit(cat_id, cat_name, cat_des, cat_template, leaf_cat, image1, image2, update_image1, update_image2) == -1)
				return (FAILED);
		}
		// Files are moved only after the database write succeeded, so a failed insert or edit
		// leaves the upload in temp for doPost to delete.
		if (update_image1)
			uploadImage(mreq, cat_id, "CatImage1");
		if (update_image2)
			uploadImage(mreq, cat_id, "CatImage2");
		return (OK);
	}

	/**
	 * synchronized so two adds through this servlet instance cannot both read the same MAX(CAT_ID)
	 * before either inserts.
	 */
	private synchronized int insert(int parent_id, String cat_name,
			String cat_des, String cat_template, String leaf_cat,
			String cat_image1, String cat_image2) {
		java.io.StringReader reader = new java.io.StringReader(
				cat_des);
		int size = cat_des.length();

		int cat_id = 1; // -1 stands for insert error
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = Util.getConnection();
			if ( Util.getRollBackSupport() )
				conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(new String(
					"SELECT (MAX(CAT_ID) + 1) as MAX_CATID FROM "
							+ "CATEGORY"));
			rs = pstmt.executeQuery();
			if (rs.next()) {
				cat_id = rs.getInt("MAX_CATID");
				// MAX over an empty table is NULL, which getInt reads as 0, so the first category
				// gets id 1; with ids up to 7 the new id is 8.
				if (cat_id == 0)
					cat_id = 1;
			}
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
			// Image names depend on the new id, so they are built only once it is known, for
			// example c8A.png.
			String image1 = getCatImageName(cat_id, cat_image1, "CatImage1");
			String image2 = getCatImageName(cat_id, cat_image2, "CatImage2");
			pstmt = conn.prepareStatement(new String(
					"INSERT INTO CATEGORY (" + "CAT_ID, PARENT_ID, "
							+ "CAT_TEMPLATE, LEAF_CAT, "
							+ "CAT_IMAGE1, CAT_IMAGE2) "
							+ "VALUES (?, ?, ?, ?, ?, ?)"));
			pstmt.setInt(1, cat_id);
			pstmt.setInt(2, parent_id);
			pstmt.setString(3, cat_template);
			pstmt.setString(4, leaf_cat);
			pstmt.setString(5, image1);
			pstmt.setString(6, image2);

			pstmt.executeUpdate();
			if (pstmt != null) pstmt.close();

			int language = 1;
			pstmt = conn.prepareStatement(new String(
					"INSERT INTO CATEGORY_DESCRIPTION ("
							+ "CAT_ID, LANGUAGE, CAT_NAME, CAT_DES) "
							+ "VALUES (?, ?, ?, ?)"));
			pstmt.setInt(1, cat_id);
			pstmt.setInt(2, language);
			pstmt.setString(3, cat_name);
			// An empty description is stored as a single space; a non-empty one is streamed,
			// falling back to setString if the driver rejects the stream.
			if (size == 0)
				pstmt.setString(4, " ");
			else {
				try {
					pstmt.setCharacterStream(4, reader, size);
				} catch (Exception e) {
					pstmt.setString(4, cat_des);
				}
			}
			pstmt.executeUpdate();
			// A commit is needed only when auto-commit was turned off above.
			if (!conn.getAutoCommit())
				conn.commit();
		} catch (Exception e) {
			Util.log(new StringBuffer("CategoryAdminServlet.insert(): ")
					.append("JDBC insert error. ").append(e.toString())
					.toString());
			// With transactions in use both inserts are undone; cat_id -1 then makes updateCat
			// fail.
			if (Util.getRollBackSupport()) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			cat_id = -1;
		} finally {
			try {
				// Restores auto-commit before the connection is closed.
				if (conn != null) conn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {}
		}
		return (cat_id);
	}

	private int edit(int cat_id, String cat_name, String cat_des,
			String cat_template, String leaf_cat, String cat_image1,
			String cat_image2, boolean update_image1, boolean update_image2) {
		// The category id doubles as the success result; -1 marks failure.
		int status = cat_id;
		// Old image names are read before the update so those files can still be found and removed
		// after it.
		CategoryBean.Category cat = (new CategoryBean()).getCategory(cat_id, 1);
		String old_image1 = cat.getCatImage1();
		String old_image2 = cat.getCatImage2();

		java.io.StringReader reader = new java.io.StringReader(
				cat_des);
		int size = cat_des.length();

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = Util.getConnection();
			if ( Util.getRollBackSupport() )
				conn.setAutoCommit(false);

			pstmt = conn.prepareStatement(new String(
					"UPDATE CATEGORY SET CAT_TEMPLATE = ?, "
							+ "LEAF_CAT = ?, CAT_IMAGE1 = ?, "
							+ "CAT_IMAGE2 = ? " + "WHERE CAT_ID = ?"));
			pstmt.setString(1, cat_template);
			pstmt.setString(2, leaf_cat);
			pstmt.setString(3, cat_image1);
			pstmt.setString(4, cat_image2);
			pstmt.setInt(5, cat_id);
			pstmt.executeUpdate();
			if (pstmt != null) pstmt.close();

			int language = 1;
			pstmt = conn.prepareStatement(new String(
					"UPDATE CATEGORY_DESCRIPTION SET "
							+ "CAT_NAME = ?, CAT_DES = ? "
							+ "WHERE CAT_ID = ? AND LANGUAGE = ?"));
			pstmt.setString(1, cat_name);
			if (size == 0)
				pstmt.setString(2, " ");
			else {
				try {
					pstmt.setCharacterStream(2, reader, size);
				} catch (Exception e) {
					pstmt.setString(2, cat_des);
				}
			}
			pstmt.setInt(3, cat_id);
			pstmt.setInt(4, language);

			pstmt.executeUpdate();
			if (!conn.getAutoCommit())
				conn.commit();
		} catch (Exception e) {
			Util.log(new StringBuffer("CategoryAdminServlet.edit(): ")
					.append("JDBC update error. ").append(e.toString())
					.toString());
			if (Util.getRollBackSupport()) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			status = -1;
		} finally {
			try {
				if (conn != null) conn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {}
		}
		if (status == -1)
			return (-1);
		// A missing new name with update requested happens only when NilImage was ticked without
		// an upload, so the old file is deleted, and only after the update succeeded.
		if (Util.isMissing(cat_image1) && update_image1 )
			removeImage(old_image1);
		if (Util.isMissing(cat_image2) && update_image2 )
			removeImage(old_image2);

		return (status);
	}

	private int removeCat(HttpServletRequest req) {
		int status = FAILED;
		int cat_id = 0;
		try {
			cat_id = Integer.parseInt(req.getParameter("CatID"));
		} catch (Exception e) {
			Util.log(new StringBuffer(
					"CategoryAdminServlet.removeCat(): ").append(
					"CatID is not an integer. ").append(e.toString())
					.toString());
			return (FAILED);
		}

		// Image names are captured before any rows are deleted; the files themselves are removed
		// only after the transaction succeeds.
		CategoryBean.Category cat = (new CategoryBean()).getCategory(cat_id, 1);
		String old_image1 = cat.getCatImage1();
		String old_image2 = cat.getCatImage2();
		Vector image_files = new Vector();
		image_files.removeAllElements();

		ResultSet rs = null;
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = Util.getConnection();
			if ( Util.getRollBackSupport() )
				conn.setAutoCommit(false);
			// 1. Get the list of image files of all items
			// under this category
			pstmt = conn.prepareStatement(new String(
					"SELECT ITEM_IMAGE1, ITEM_IMAGE2 FROM ITEM "
							+ "WHERE CAT_ID = ?"));
			pstmt.setInt(1, cat_id);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String image1 = rs.getString("ITEM_IMAGE1");
				String image2 = rs.getString("ITEM_IMAGE2");
				if (!Util.isMissing(image1))
					image_files.addElement(image1);
				if (!Util.isMissing(image2))
					image_files.addElement(image2);
			}
			if (rs != null) rs.close();
			if (pstmt != null) pstmt.close();
			// 2. Get the list of ITEM_ID of all items
			// under this category if the database does not
			// support rollback
			String item_ids = "SELECT ITEM_ID FROM ITEM "
					+ "WHERE CAT_ID = ?";
			// Without transactions the item ids are read now and inlined, so items 3 and 5 give
			// "-9, 3, 5"; the seeded -9 entry keeps the IN list from being empty when the category
			// has no items.
			if (Util.getRollBackSupport() == false) {
				pstmt = conn.prepareStatement(item_ids);
				pstmt.setInt(1, cat_id);
				rs = pstmt.executeQuery();
				String id_list = "-9";
				while (rs.next()) {
					int id = rs.getInt("ITEM_ID");
					id_list = new String(new StringBuffer(String.valueOf(id_list))
							.append(", ").append(Integer.toString(id))
							.toString());
				}
				if (rs != null) rs.close();
				if (pstmt != null) pstmt.close();
				item_ids = id_list;
			}
			// 3. Delete all item descriptions of all items
			// under this category.
			pstmt = conn
					.prepareStatement(new String(
							new StringBuffer(
									"DELETE FROM ITEM_DESCRIPTION WHERE ITEM_ID IN (").append(
									item_ids).append(")").toString()));
			// Only the subquery form has a placeholder, so cat_id is bound only in that case.
			if (Util.getRollBackSupport())
				pstmt.setInt(1, cat_id);
			// Item descriptions go first because they are found through the ITEM rows deleted in
			// the next step.
			pstmt.executeUpdate();
			if (pstmt != null) pstmt.close();

			// 4. Delete all items under this category
			pstmt = conn.prepareStatement(new String(
					"DELETE FROM ITEM WHERE CAT_ID = ?"));
			pstmt.setInt(1, cat_id);
			pstmt.executeUpdate();
			if (pstmt != null) pstmt.close();

			// 5. Delete description of this category
			pstmt = conn
					.prepareStatement(new String(
							"DELETE FROM CATEGORY_DESCRIPTION "
									+ "WHERE CAT_ID = ?"));
			pstmt.setInt(1, cat_id);
			pstmt.executeUpdate();
			if (pstmt != null) pstmt.close();

			// 6. Delete this category
			pstmt = conn.prepareStatement(new String(
					"DELETE FROM CATEGORY WHERE CAT_ID = ?"));
			pstmt.setInt(1, cat_id);
			pstmt.executeUpdate();
			if (!conn.getAutoCommit())
				conn.commit();
			status = OK;
		} catch (Exception e) {
			Util.log(new StringBuffer(
			"CategoryAdminServlet.removeCat(): ")
					.append("JDBC update error. ").append(e.toString())
					.toString());
			if (Util.getRollBackSupport()) {
				try {
					conn.rollback();
				} catch (Exception ee) {
				}
			}
			status = FAILED;
		} finally {
			try {
				if (conn != null) conn.setAutoCommit(true);
			} catch (Exception e) {
			}
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {}
		}
		if (status == FAILED)
			return (FAILED);

		// Runs only after the deletes committed, so a failed remove keeps every file.
		for (int i = 0; i < image_files.size(); i++)
			removeImage((String) image_files.elementAt(i));
		removeImage(old_image1);
		removeImage(old_image2);

		return (OK);
	}

	private void removeImage(String image_file) {
		// Missing names are skipped; otherwise the file under the image folder is deleted and the
		// result of the delete is ignored.
		if (Util.isMissing(image_file))
			return;

		String filename = new StringBuffer(String.valueOf(Util.getPhysicalRoot()))
				.append(Util.getDirImage()).append("/").append(image_file)
				.toString();
		File file = new File(filename);
		if (file != null)
			file.delete();
	}
	private boolean validate(MultipartRequest mreq) {
		if (Util.isMissing(mreq.getParameter("CatName"))) {
			Util.log("CategoryAdminServlet.validate(): Category name is missing.");
			return (false);
		}
		return (true);
	}
	// Builds the stored image name: "c<cat_id>A.<ext>" or "c<cat_id>B.<ext>"
	private String getCatImageName( int cat_id, String image_file, String element) {
		if (Util.isMissing(image_file))
			return ("");
		String ext = "";
		// Requires a dot after the first character: "photo.JPG" gives JPG, while "logo" or ".png"
		// give an empty extension.
		if (image_file.lastIndexOf('.') > 0)
			ext = image_file.substring(image_file.lastIndexOf('.') + 1);
		if (!ext.toLowerCase().matches("gif|jpg|jpeg|png|bmp|webp"))
			ext = ""; // only an image's extension is kept, so no upload becomes a page the server runs
		String image_name = null;
		// CatImage1 gets suffix A and any other element B; for category 12, "photo.JPG" becomes
		// "c12A.JPG" and "x.php" becomes "c12A.".
		if (element.equals("CatImage1"))
			image_name = new StringBuffer("c").append(Integer.toString(cat_id))
					.append("A.").append(ext).toString();
		else
			image_name = new StringBuffer("c").append(Integer.toString(cat_id))
					.append("B.").append(ext).toString();
		return (image_name);
	}
	private void uploadImage(MultipartRequest mreq, int cat_id,
			String element) {
		// getFile is null when no file was sent for this field, and then nothing is moved.
		File f = mreq.getFile(element);
		if (f != null) {
			String newName = getCatImageName(cat_id,
					mreq.getFilesystemName(element), element);
			String new_filename = new StringBuffer(
					String.valueOf(Util.getPhysicalRoot())).append(Util.getDirImage()).append(
					"/").append(newName).toString();
			File newFile = new File(new_filename);
			// Any existing file with the target name is deleted first so the rename replaces the
			// previous image.
			if (newFile.exists())
				newFile.delete();

			f.renameTo(newFile);
		}
	}
}
