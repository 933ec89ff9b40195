/*
 * Reads message-board data over JDBC and keeps the results in two lists held by the bean instance.
 * refreshThreadList fills thread_list with one page of a board's top-level messages and sets
 * more_thread, and refreshMessageList fills message_list with one thread's messages. The size,
 * index and toggle methods read those lists, so a refresh must come first. getBoardDes, getMessage
 * and getMessageContent each answer a single lookup directly. Every query opens and closes its own
 * connection, and errors are logged and turned into empty or default results.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

public class MessageBean
{
  public static final int THREAD_MODE = 0;
  public static final int MESSAGE_MODE = 1;


  /**
   * Non-static inner class: code inside MessageBean creates it with a plain new, while outside
   * code needs an existing bean instance to create one.
   */
  public class Message
  {
     int board_id;				 
     int thread_id;
     int message_id;
     int parent_id;
     /**
      * Copied from the NUM_CHILDREN column, not counted from the loaded lists.
      */
     int num_children;	
     
     String user_id;
     String subject;
     String content;
     String sort_code;
     Date post_date;

     /**
      * View state only, never written to the database; every constructor sets it false.
      */
     boolean expanded;


     /**
      * Default used when a lookup finds no row: empty strings, ids 0 and a post date of Date(0),
      * the epoch.
      */
     public Message ()
     {
        user_id = "";
	subject = "";
	content = "";
	sort_code = "";
	expanded = false;
	post_date = new Date (0);
     }

	 
     /**
      * Used for thread rows, which are loaded without parent or sort code, so parent_id stays 0
      * and sort_code stays empty.
      */
     protected Message (int boardid, int threadid, int messageid,
	     String subject, String userid, Date postdate, int numchild)
     {
        user_id = "";
	this.subject = "";
	content = "";
	sort_code = "";
	board_id = boardid;
	thread_id = threadid;
	message_id = messageid;
	this.subject = subject;
	user_id = userid;
	post_date = postdate;
	num_children = numchild;

	expanded = false;
     }


     /**
      * Full-row form used for thread messages and single lookups; strings are kept as given and
      * may be null, which the getters turn into defaults.
      */
     public Message (int boardid, int threadid, int messageid,
	     String subject, String userid, Date postdate, int numchild,
	     int parentid, String sortcode)
     {
        user_id = "";
	this.subject = "";
	content = "";
	sort_code = "";
	board_id = boardid;
	thread_id = threadid;
	message_id = messageid;
	this.subject = subject;
	user_id = userid;
	post_date = postdate;
	num_children = numchild;
	parent_id = parentid;
	sort_code = sortcode;
	expanded = false;
     }


     public int getBoardID ()
     {
        return board_id;
     }


     public int getThreadID ()
     {
        return thread_id;
     }


     public int getMessageID ()
     {
        return message_id;
     }


     public int getNumChildren ()
     {
        return num_children;
     }


     /**
      * The string getters return an empty string for null, so callers can print them without a
      * null check.
      */
     public String getSubject ()
     {
        if (subject == null)
	   return "";

        return new String (subject);
     }


     public String getUserID ()
     {
        if (user_id == null)
	   return "";

        return new String (user_id);
     }


     /**
      * java.sql.Date.toString gives the date in yyyy-mm-dd form, with no time part.
      */
     public String getCreateDate ()
     {
        if (post_date == null)
	   return "";

        return post_date.toString();
     }


     public String getContent ()
     {
        if (content == null)
	   return "";

        return new String (content);
     }


     public int getParentID ()
     {
        return parent_id;
     }


     /**
      * A null sort code reads as "0" here, while getLevel treats the same null as level 0.
      */
     public String getSortCode ()
     {
        if (sort_code == null)
	   return "0";

        return new String (sort_code);
     }


     public boolean getExpand ()
     {
        return expanded;
     }


     /**
      * The flag lives on this object, so a refresh that builds new Message objects resets it to
      * false.
      */
     public void toggleExpand ()
     {
        if  (expanded == true)
	    expanded = false;
	else
	    expanded = true;
     }


     // Nesting depth: number of '.' separators in the sort code
     public int getLevel ()
     {
        String aSort;
	int level = 0;
	int location = 0;

	if (sort_code == null)
	   return 0;

	aSort = new String (sort_code);
	location = aSort.indexOf ('.');

	// The loop stops when no dot remains or when a dot sits at position 0 of the remaining text.
	// For "1.2.3" dots are found at index 1 twice, giving 2; for "1..2" the second search finds
	// index 0 and stops, giving 1.
	while (location > 0)
	{
	  level++;
	  aSort = aSort.substring (location+1);
	  location = aSort.indexOf ('.');
	}

	return level;
     }
  }


  /**
   * Each refresh replaces the contents of its list; more_thread is set only by refreshThreadList
   * and read by getMoreThread.
   */
  Vector thread_list;
  Vector message_list;
  boolean more_thread = false;


  public MessageBean ()
  {
     thread_list = new Vector ();
     message_list = new Vector ();
  }


  protected void finalize () throws Throwable
  {
     super.finalize ();
  }


  /**
   * Looks up one board's description in one language; returns the empty string when no row matches
   * or the query fails, and null when the column holds SQL NULL.
   */
  public String getBoardDes (int board_id, int lang_id)
  {
     String des = "";

     Connection connection = null;
     PreparedStatement ps = null;
     ResultSet rs = null;

     try
     {
        connection = Util.getConnection ();

        ps = connection.prepareStatement (
            new String ("SELECT BOARD_DES FROM BOARD WHERE BOARD_ID = ? AND LANGUAGE = ?"));

        ps.setInt (1, board_id);
        ps.setInt (2, lang_id);
        
        rs = ps.executeQuery ();

        if (rs.next ())
           des = rs.getString ("BOARD_DES");
     }
     catch (Exception e)
     {
        Util.log ("MessageBean.getBoardDes(): JDBC error. " + e.toString());
     }
     finally
     {
        try
        {
           if (rs != null)
              rs.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (ps != null)
              ps.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (connection != null)
              connection.close ();
        }
        catch (Exception e)
        {}
     }

     return des;
  }


  /**
   * Loads one page of top-level messages (PARENT_ID 0) for a board, highest THREAD_ID first.
   * Passing 0 as last_thread_id gives the first page; passing the THREAD_ID of a page's last row
   * gives the next older page through THREAD_ID < ?.
   */
  public void refreshThreadList (int board_id, int last_thread_id, int page_size)
  {
     int count = 0;
     int thread_id = 0;
     int message_id = 0;
     int numChildren = 0;
     String subject = null;
     String userID = null;
     Date postDate = null;
     Message message = null;

     // Cleared first, so a failed query leaves the list empty or holding only the rows read before
     // the failure.
     thread_list.removeAllElements ();

     String query = new String ("SELECT THREAD_ID, MESSAGE_ID, SUBJECT, USER_ID, " +
				 "POST_DATE, NUM_CHILDREN FROM MESSAGE " +
				 "WHERE BOARD_ID = ? AND PARENT_ID = ?");

     // This clause and its bind at index 3 must stay under the same condition, or the placeholders
     // and binds no longer match.
     if (last_thread_id != 0)
        query = new String (query + " AND THREAD_ID < ?");

     query = new String (query + " ORDER BY THREAD_ID DESC");

     Connection connection = null;
     PreparedStatement ps = null;
     ResultSet rs = null;

     try
     {
        connection = Util.getConnection ();
        ps = connection.prepareStatement (query);

        ps.setInt (1, board_id);
        ps.setInt (2, 0);

        if (last_thread_id != 0)
           ps.setInt (3, last_thread_id);
      
        rs = ps.executeQuery ();

        while (rs.next ())
        {
           thread_id = rs.getInt ("THREAD_ID");
           message_id = rs.getInt ("MESSAGE_ID");
           subject = rs.getString ("SUBJECT");
           userID = rs.getString ("USER_ID");
           postDate = rs.getDate ("POST_DATE");
           numChildren = rs.getInt ("NUM_CHILDREN");

	   message = new Message (board_id, thread_id, message_id, subject, userID,
				  postDate, numChildren);

	   thread_list.addElement (message);
	   count++;

	   // The check follows the add, so a page_size of 0 or less still keeps one row. With
	   // page_size 20 and 25 matching rows, 20 are kept and the next call below finds row 21,
	   // setting more_thread true; with exactly 20 rows it stays false.
	   if (count >= page_size)
	      break;
        }

	// Any remaining row means another page of threads exists
	if (rs.next ())
	   more_thread = true;
	else
	   more_thread = false;
     }
     catch (Exception e)
     {
        Util.log ("MessageBean.refreshThreadList(): JDBC error. " + e.toString());
        // Also cleared on error, so getMoreThread reports no further page after a failed load.
        more_thread = false;
     }
     finally
     {
        try
        {
           if (rs != null)
              rs.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (ps != null)
              ps.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (connection != null)
              connection.close ();
        }
        catch (Exception e)
        {}
     }
  }


  public int getThreadListSize ()
  {
     return thread_list.size ();
  }

  
  /**
   * Logs and returns null instead of throwing for a bad index, so callers must check the result.
   */
  public Message getThreadAt (int index)
  {
     if (index >= thread_list.size () || index < 0)
	{
	Util.log ("MessageBean.getThreadAt(): ThreadList index out of range. " +
		     "Index=" + Integer.toString (index));
	return null;
	}

     return (Message)thread_list.elementAt (index);
  }


  public boolean getMoreThread ()
  {
     return more_thread;
  }


  /**
   * Flips the expand flag of one thread in the current page; an out-of-range index is logged and
   * ignored.
   */
  public void toggleExpand (int index)
  {
     if (index >= thread_list.size () || index < 0)
     {
	Util.log ("MessageBean.toggleExpand(): ThreadList index out of range. " +
		     "Index=" + Integer.toString (index));
	return;
     }

     ((Message)thread_list.elementAt (index)).toggleExpand ();
  }


  /**
   * Loads one thread's messages in string order of SORT_CODE. Only whether root_message_id is 0
   * matters: 0 adds PARENT_ID > 0, which leaves out the thread's top message and rows with a NULL
   * parent, while any other value loads every message in the thread.
   */
  public void refreshMessageList (int thread_id, int root_message_id)
  {
     int board_id = 0;
     int message_id = 0;
     int parent_id = 0;
     int numChildren = 0;
     String subject = null;
     String userID = null;
     String sortCode = null;
     Date postDate = null;
     Message message = null;

     message_list.removeAllElements ();

     Connection connection = null;
     PreparedStatement ps = null;
     ResultSet rs = null;

     try
     {
        connection = Util.getConnection ();
	
	String query = new String ("SELECT BOARD_ID, MESSAGE_ID, SUBJECT, USER_ID, " +
				    "POST_DATE, NUM_CHILDREN, SORT_CODE, PARENT_ID " +
				    "FROM MESSAGE WHERE THREAD_ID = ?");
	
	if (root_message_id == 0)
	   query = new String (query + " AND PARENT_ID IS NOT NULL AND " +
			       "PARENT_ID > ?");

	query = new String (query + " ORDER BY SORT_CODE ASC");

        ps = connection.prepareStatement (query);

        ps.setInt (1, thread_id);

	if (root_message_id == 0)
           ps.setInt (2, 0);
      
        rs = ps.executeQuery ();

        while (rs.next ())
        {
           board_id = rs.getInt ("BOARD_ID");
           message_id = rs.getInt ("MESSAGE_ID");
           subject = rs.getString ("SUBJECT");
           userID = rs.getString ("USER_ID");
           postDate = rs.getDate ("POST_DATE");
           numChildren = rs.getInt ("NUM_CHILDREN");
           sortCode = rs.getString ("SORT_CODE");
           // getInt returns 0 for an SQL NULL, so a NULL parent reads as 0.
           parent_id = rs.getInt ("PARENT_ID");

	   // thread_id comes from the argument, not the row; it matches because the query filters on
	   // it.
	   message = new Message (board_id, thread_id, message_id, subject, 
				   userID, postDate, numChildren, parent_id,
				   sortCode);

	   message_list.addElement (message);
        }
     }
     catch (Exception e)
     {
        Util.log ("MessageBean.refreshMessageList(): JDBC error. " + e.toString());
     }
     finally
     {
        try
        {
           if (rs != null)
              rs.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (ps != null)
              ps.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (connection != null)
              connection.close ();
        }
        catch (Exception e)
        {}
     }
  }


  public int getMessageListSize ()
  {
     return message_list.size ();
  }

  
  public Message getMessageAt (int index)
  {
     if (index >= message_list.size () || index < 0)
	{
	Util.log ("MessageBean.getMessageAt(): MessageList index out of range. " +
		     "Index=" + Integer.toString (index));
	return null;
	}

     return (Message)message_list.elementAt (index);
  }


  /**
   * Returns one message without its content, which getMessageContent loads separately; when no row
   * matches or the query fails, it returns the default Message from the no-argument constructor,
   * never null.
   */
  public Message getMessage (int message_id)
  {
     int board_id;				 
     int thread_id;
     int parent_id;
     int num_children;	
     String user_id;
     String subject;
     String sort_code;
     Date post_date;
     Message message = new Message ();

     Connection connection = null;
     PreparedStatement ps = null;
     ResultSet rs = null;

     try
     {
        connection = Util.getConnection ();

        ps = connection.prepareStatement (
            new String ("SELECT BOARD_ID, THREAD_ID, SUBJECT, USER_ID, " +
			"POST_DATE, NUM_CHILDREN, SORT_CODE, PARENT_ID " +
			"FROM MESSAGE WHERE MESSAGE_ID = ?"));

        ps.setInt (1, message_id);
        rs = ps.executeQuery ();

        if (rs.next ())
        {
           board_id = rs.getInt ("BOARD_ID");
           thread_id = rs.getInt ("THREAD_ID");
           subject = rs.getString ("SUBJECT");
           user_id = rs.getString ("USER_ID");
           post_date = rs.getDate ("POST_DATE");
           num_children = rs.getInt ("NUM_CHILDREN");
           sort_code = rs.getString ("SORT_CODE");
	   parent_id = rs.getInt ("PARENT_ID");
           
           message = new Message (board_id, thread_id, message_id,
				  subject, user_id, post_date, num_children,
				  parent_id, sort_code);
        }
     }
     catch (Exception e)
     {
	Util.log ("MessageBean.getMessage(): JDBC error. " + e.toString());
     }
     finally
     {
        try
        {
           if (rs != null)
              rs.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (ps != null)
              ps.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (connection != null)
              connection.close ();
        }
        catch (Exception e)
        {}
     }

     return message;
  }


  /**
   * Returns the CONTENT column of one message: the empty string when no row matches or the query
   * fails, and null when the column holds SQL NULL.
   */
  public String getMessageContent (int message_id)
  {
     String content = "";

     Connection connection = null;
     PreparedStatement ps = null;
     ResultSet rs = null;

     try
     {
        connection = Util.getConnection ();

        ps = connection.prepareStatement (
            new String ("SELECT CONTENT FROM MESSAGE WHERE MESSAGE_ID = ?"));

        ps.setInt (1, message_id);
        rs = ps.executeQuery ();

        if (rs.next ())
           content = rs.getString ("CONTENT");
     }
     catch (Exception e)
     {
        Util.log ("MessageBean.getMessageContent(): JDBC error. " + e.toString());
     }
     finally
     {
        try
        {
           if (rs != null)
              rs.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (ps != null)
              ps.close ();
        }
        catch (Exception e)
        {}

        try
        {
           if (connection != null)
              connection.close ();
        }
        catch (Exception e)
        {}
     }

     return content;
  }
}
