/*
 * Accepts forum posts over HTTP and stores each one as a row in the MESSAGE table. doPost reads
 * the Parm request parameter, and doGet simply calls it. CREATE goes to createThread and REPLY
 * goes to replyThread. Each checks the session user and the request parameters, then calls the
 * synchronized create or reply, which takes the next MESSAGE_ID and inserts the row. The result,
 * OK or FAILED, only decides which Parm value is passed to Util.gotoPage along with the forum
 * page.
 */
package com.misavo.webeasy;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class MessageInputServlet extends HttpServlet
{
	/**
	 * Status codes returned by createThread and replyThread; doPost treats anything other than OK
	 * as failure.
	 */
	static final int OK = 0;
	static final int FAILED = 1;

	public void init(ServletConfig conf) throws ServletException
	{
		super.init(conf);
	}

	public void destroy()
	{
		super.destroy();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// Starts as FAILED, so a missing Parm, or any value other than exactly CREATE or REPLY
		// (the match is case-sensitive), ends with Parm=FAILED.
		int rc = FAILED;
		// Both outcomes go to the same forum page; only the appended Parm value differs.
		String url = Util.getForumPage();
		String parameter = request.getParameter("Parm");
		if (parameter != null)
		{
			if (parameter.equals("CREATE"))
			{
				rc = createThread(request);
			}
			else if (parameter.equals("REPLY"))
			{
				rc = replyThread(request);
			}
		}
		if (rc == OK)
		{
			Util.gotoPage(url, "Parm=SUCCESS", request, response);
		}
		else
		{
			Util.gotoPage(url, "Parm=FAILED", request, response);
		}
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		// GET requests take the same path as POST, so the same parameters may also arrive in a
		// query string.
		doPost(request, response);
	}

	private int createThread(HttpServletRequest request)
	{
		// getSession(true) creates a session if none exists, but a new session holds no UserID
		// attribute, so getValue returns null and the request reaches the check below with nothing
		// set.
		HttpSession session = request.getSession(true);
	    String user_id = (String)session.getValue("UserID");
	    if (Util.isMissing(user_id))
	    {
			return FAILED;
	    }
	    int board_id = 0;
	    try
	    {
	    	// A missing BoardID passes null to parseInt and a non-numeric one such as "abc" also
	    	// throws NumberFormatException; both land in the catch and fail the request.
	    	board_id = Integer.parseInt(request.getParameter("BoardID"));
	    }
	    catch (Exception e)
	    {
			Util.log("MessageInputServlet.createThread(): BoardID is not an integer. " + e.toString());
			return FAILED;
	    }
	    // Absent Subject and Message become empty strings, so create can take the content length
	    // and build a reader without a null check.
	    String subject = request.getParameter("Subject");
	    if (subject == null)
	    {
	    	subject = "";
	    }
	    String content = request.getParameter("Message");
	    if (content == null)
	    {
	    	content = "";
	    }
	    // The post time comes from this server's clock, not from the database.
	    Timestamp post_date = new Timestamp(System.currentTimeMillis());
		int message_id = create(board_id, user_id, subject, content, post_date);
		// create reports any database failure as -1; any other value is the new message's ID.
		if (message_id == -1)
		{
			return FAILED;
		}
		else
		{
			return OK;
		}
	}

	//============================================================================
	/**This function creates a message to the message board.
	 *XXX: shouldn't rely on the synchronization for updating the MESSAGE table
	 *		since multiple AppServer can updating it at the same time.
	 */
	private synchronized int create(
		int        board_id,
		String     user_id,
		String     subject,
		String     content,
		Timestamp  post_date)
	{
		StringReader reader;
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		// Default used only if the MAX query returns no row at all.
		int message_id = 1;
		// The reader is used only when the content is non-empty and the driver accepts a character
		// stream.
		reader = new StringReader(content);
		int len = content.length();
		try
		{
			conn = Util.getConnection();
			// The next ID is one above the current highest: with a highest ID of 41 the new one is
			// 42. On an empty table MAX is NULL, NULL + 1 is NULL, getInt reads it as 0, and the
			// check below turns it into 1. create and reply are both synchronized on this servlet
			// instance, so requests in this instance cannot read the same maximum between this
			// query and the insert.
			prepStmt = conn.prepareStatement(new String(
			"SELECT (MAX(MESSAGE_ID) + 1) as MAX_MESSAGEID FROM MESSAGE"));
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				message_id = resultSet.getInt("MAX_MESSAGEID");
				if (message_id == 0)
				{
					message_id = 1;
				}
			}
			// Closing and nulling here lets the same variables be reused for the insert, and the
			// finally block then skips what is already closed.
			if (resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
			if (prepStmt != null)
			{
				prepStmt.close();
				prepStmt = null;
			}
			// A new thread's root is its own thread, has no parent (0) and no replies yet. Its
			// sort code is just its ID, for example "42", and reply extends that prefix for each
			// child.
			int thread_id = message_id;
			int parent_id = 0;
			int num_children = 0;
			String sort_code = Integer.toString(message_id);
			prepStmt = conn.prepareStatement(new String(
			"INSERT INTO MESSAGE (BOARD_ID, THREAD_ID, MESSAGE_ID, PARENT_ID, NUM_CHILDREN, SORT_CODE, USER_ID, POST_DATE, SUBJECT, CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
			prepStmt.setInt(1, board_id);
			prepStmt.setInt(2, thread_id);
			prepStmt.setInt(3, message_id);
			prepStmt.setInt(4, parent_id);
			prepStmt.setInt(5, num_children);
			prepStmt.setString(6, sort_code);
			prepStmt.setString(7, user_id);
			prepStmt.setTimestamp(8, post_date);
			prepStmt.setString(9, subject);
			//pass a blank string if the content is empty
			if (len == 0)
			{
				prepStmt.setString(10, " ");
			}
			else
			{
				try
				{
					// Sends the text as a stream of len characters; if the driver rejects this,
					// the same text is bound as a plain string instead.
					prepStmt.setCharacterStream(10, reader, len);
				}
				catch(Exception e)
				{
					prepStmt.setString(10, content);
				}
			}
			prepStmt.executeUpdate();
			// create never turns autocommit off itself, so this commit only runs when
			// Util.getConnection returns a connection that already has autocommit off.
			if (!conn.getAutoCommit())
			{
				conn.commit();
			}
	    }
	    catch (Exception e)
	    {
	    	Util.log("MessageInputServlet.create(): JDBC Insert error.  " + e.toString());
			// -1 replaces any ID already computed, so the caller cannot mistake a failed insert
			// for a stored message.
			message_id = -1;
		}
		finally
		{
			// Each close has its own try, so one failing close does not stop the others.
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		return message_id;
	}

	private int replyThread(HttpServletRequest request)
	{
		HttpSession session = request.getSession(true);
	    String user_id = (String)session.getValue("UserID");
	    if (Util.isMissing(user_id))
	    {
			return FAILED;
	    }
	    int message_id = 0;
	    try
	    {
	    	// MessageID names the message being answered, which becomes the reply's parent. Parse
	    	// errors fail the request the same way BoardID does in createThread.
	    	message_id = Integer.parseInt(request.getParameter("MessageID"));
	    }
	    catch (Exception e)
	    {
			Util.log("MessageInputServlet.replyThread(): MessageID is not an integer. " + e.toString());
			return FAILED;
	    }
	    MessageBean message_bean = new MessageBean();
	    // The reply takes its board and thread from the parent, looked up through MessageBean, and
	    // its subject is the parent's subject with "Re: " in front.
	    MessageBean.Message message = message_bean.getMessage(message_id);
	    int board_id = message.getBoardID();
	    int thread_id = message.getThreadID();
	    String subject = new String("Re: " + message.getSubject());
	    String content = request.getParameter("Message");
	    if (content == null)
	    {
	    	content = "";
	    }
	    Timestamp post_date = new Timestamp(System.currentTimeMillis());
		// message_id is reused: it held the parent ID, passed in as parent_id, and now receives
		// the new reply's ID or -1.
		message_id = reply(board_id, thread_id, message_id, user_id, subject, content, post_date);
		if (message_id == -1)
		{
			return FAILED;
		}
		else
		{
			return OK;
		}
	}

	//============================================================================
	/**This function replies a message to the message board
	 *XXX: shouldn't rely on the synchronization for updating the MESSAGE table
	 *		since multiple AppServer can updating it at the same time.
	 */
	private synchronized int reply(
		int        board_id,
		int        thread_id,
		int        parent_id,
		String     user_id,
		String     subject,
		String     content,
		Timestamp  post_date)
	{
		StringReader reader;
		Connection conn = null;
		PreparedStatement prepStmt = null;
		ResultSet resultSet = null;
		int message_id = 1;
		reader = new StringReader(content);
		int len = content.length();
		try
		{
			conn = Util.getConnection();
			// When rollback is supported, autocommit is switched off so the parent's child-count
			// update and the reply insert are committed or rolled back together.
			if (Util.getRollBackSupport())
			{
				conn.setAutoCommit(false);
			}
			prepStmt = conn.prepareStatement(new String(
			"SELECT (MAX(MESSAGE_ID) + 1) as MAX_MESSAGEID FROM MESSAGE"));
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				message_id = resultSet.getInt("MAX_MESSAGEID");
				if (message_id == 0)
				{
					message_id = 1;
				}
			}
			if (resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
			if (prepStmt != null)
			{
				prepStmt.close();
				prepStmt = null;
			}
			// children_count stays 0 and is stored as the new reply's own NUM_CHILDREN;
			// num_children becomes the parent's count including this reply.
			int num_children = 0;
			int children_count = 0;
			String sort_code = null;
			prepStmt = conn.prepareStatement(new String(
			"SELECT NUM_CHILDREN, SORT_CODE FROM MESSAGE WHERE MESSAGE_ID = ?"));
			prepStmt.setInt(1, parent_id);
			resultSet = prepStmt.executeQuery();
			if (resultSet.next())
			{
				// A parent with NUM_CHILDREN 2 and SORT_CODE "42.1" gives num_children 3, and
				// below that a reply sort code of "42.1.3".
				num_children = resultSet.getInt("NUM_CHILDREN") + 1;
				sort_code = resultSet.getString("SORT_CODE");
			}
			if (resultSet != null)
			{
				resultSet.close();
				resultSet = null;
			}
			if (prepStmt != null)
			{
				prepStmt.close();
				prepStmt = null;
			}
			// The incremented count is written back before the insert, so the next reply to this
			// parent gets the next number.
			prepStmt = conn.prepareStatement(new String(
			"UPDATE MESSAGE SET NUM_CHILDREN = ? WHERE MESSAGE_ID = ?"));
			prepStmt.setInt(1, num_children);
			prepStmt.setInt(2, parent_id);
			prepStmt.executeUpdate();
			if(prepStmt != null)
			{
				prepStmt.close();
				prepStmt = null;
			}
			sort_code =
				sort_code + "." + Integer.toString(num_children);
			prepStmt = conn.prepareStatement(new String(
			"INSERT INTO MESSAGE (BOARD_ID, THREAD_ID, MESSAGE_ID, PARENT_ID, NUM_CHILDREN, SORT_CODE, USER_ID, POST_DATE, SUBJECT, CONTENT) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));
			prepStmt.setInt(1, board_id);
			prepStmt.setInt(2, thread_id);
			prepStmt.setInt(3, message_id);
			prepStmt.setInt(4, parent_id);
			prepStmt.setInt(5, children_count);
			prepStmt.setString(6, sort_code);
			prepStmt.setString(7, user_id);
			prepStmt.setTimestamp(8, post_date);
			prepStmt.setString(9, subject);
			//pass a blank string if the content is empty
			if (len == 0)
			{
				prepStmt.setString(10, " ");
			}
			else
			{
				try
				{
					prepStmt.setCharacterStream(10, reader, len);
				}
				catch(Exception e)
				{
					prepStmt.setString(10, content);
				}
			}
			prepStmt.executeUpdate();
			if (!conn.getAutoCommit())
			{
				conn.commit();
			}
	    }
	    catch (Exception e)
	    {
	    	Util.log("MessageInputServlet.reply(): JDBC Insert error.  " + e.toString());
			// Rollback runs only when autocommit was switched off at the start, matching the check
			// made there.
			if (Util.getRollBackSupport())
			{
				//Undo the partial update
				try { conn.rollback(); } catch (Exception ee) {}
			}
			message_id = -1;
		}
		finally
		{
			// Autocommit is turned back on before close, on both the success and the failure path.
			try {if (conn != null) conn.setAutoCommit(true);} catch(Exception e) {}
			try {if (resultSet != null) resultSet.close();} catch (Exception e) {}
			try {if (prepStmt != null) prepStmt.close();} catch (Exception e) {}
			try {if (conn != null) conn.close();} catch (Exception e) {}
		}
		return message_id;
	}
}
