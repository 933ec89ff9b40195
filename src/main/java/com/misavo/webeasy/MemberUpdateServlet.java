/*
 * Creates a member account or updates the logged-on member's profile from submitted form fields.
 * doPost picks the path by whether the session holds UserID. Without it, validateNewUser checks
 * that the requested ID is free, validateFields checks the shared fields and update inserts a row.
 * With it, only validateFields runs and update rewrites the row keyed by the session's ID. Each
 * validator calls Util.gotoPage with an error status itself and returns false, so doPost must stop
 * on false. On success the session id is changed and UserID, FirstName and Language are stored
 * before the success status is sent.
 */
package com.misavo.webeasy;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One servlet instance serves all requests, so member_page is its only instance field and is
 * written only in init.
 */
public class MemberUpdateServlet extends HttpServlet
{
  /**
   * Return codes of update; only OK makes doPost rewrite the session and report success.
   */
  static final int OK = 0;
  static final int FAILED = 1;

  /**
   * Passed to update to choose between an INSERT of a new row and an UPDATE of the row keyed by
   * the given user ID.
   */
  static final int NEWUSER = 0;
  static final int OLDUSER = 1;

  String member_page;


  public void init (ServletConfig config) throws ServletException
  {
    super.init(config);
    // Read once at start-up; every Util.gotoPage call in this class, success or failure, targets
    // this page.
    member_page = Util.getMemberPage ();
  }


  public void destroy ()
  {
    super.destroy();
  }


  public void doPost (HttpServletRequest request, HttpServletResponse response)
       throws ServletException, IOException
  {
    // Stays FAILED unless update returns OK, so the final fall-through reports UPDATEFAILED.
    int state = FAILED;
    String userID = null;

    // getSession(true) creates a session when none exists, so session is never null here; an
    // absent UserID then marks someone signing up.
    HttpSession session = request.getSession (true);

    if (session.getValue ("UserID") == null)
    {
       // A false result means the validator has already called Util.gotoPage, so doPost returns
       // without responding again.
       if (!validateNewUser (request, response))
          return;

       if (!validateFields (request, response))
          return;

       // For a new account the ID comes from the form, while for an existing member it comes from
       // the session, so a logged-on member cannot pick a different row through the form.
       userID = request.getParameter ("UserID");

       state = update (request, NEWUSER, userID);
    }
    else
    {
       if (!validateFields (request, response))
          return;

       userID = (String)session.getValue ("UserID");

       state = update (request, OLDUSER, userID);
    }

    if (state == OK)
    {
       // a new session id for the member who is now logged on
       request.changeSessionId ();
       // changeSessionId keeps the same session object and its attributes, so the old values are
       // removed and replaced on it; for an existing member this refreshes FirstName and Language
       // from the form.
       session.removeValue ("UserID");
       session.removeValue ("FirstName");
       session.removeValue ("Language");

       session.putValue ("UserID", userID);
       session.putValue ("FirstName", request.getParameter ("FirstName"));
       session.putValue ("Language", request.getParameter ("Language"));
       
       Util.gotoPage (member_page, "Status=UPDATESUCCESS", 
                      request, response);
       return;
    }

    // Reached only when update returned FAILED after a logged database error; the fields had
    // already passed validation, so the user is told to retry.
    Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=RETRY_LATER", 
                   request, response);
  }


  public void doGet (HttpServletRequest request, HttpServletResponse response)
       throws ServletException, IOException
  {
    // GET requests take the same path as POST, so fields sent in a query string are handled the
    // same way.
    doPost (request, response);
  }


  /**
   * Checks that the requested ID is present and unused by loading it through MemberBean; a
   * returned member whose user ID is not missing means the ID is taken and gives USED_ID. On
   * failure it calls Util.gotoPage itself and returns false.
   */
  private boolean validateNewUser (HttpServletRequest request, HttpServletResponse response)
  {
     if (Util.isMissing (request.getParameter ("UserID")))
     {
        Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=MISSING_PARM", 
                       request, response);
        return false;
     }

     String userID = request.getParameter ("UserID");
     MemberBean bean = new MemberBean ();
     
     String checkID = bean.getMember (userID).getUserID();

     if (!Util.isMissing (checkID))
     {
        Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=USED_ID", request, response);
        return false;
     }

     return true;
  }


  /**
   * Runs its checks in a fixed order and stops at the first failure, so one error is reported per
   * submit: birth year, required fields, language, then password match.
   */
  private boolean validateFields (HttpServletRequest request, HttpServletResponse response)
  {
     int byear = 0;

     // BirthYear is optional; only a supplied value must parse as an integer from 1800 to 2100
     // inclusive, so "1799" or "abc" gives INVALID_BIRTH_YEAR while "1800" passes.
     if (!Util.isMissing (request.getParameter ("BirthYear")))
     {
        try
        {
          byear = Integer.parseInt (request.getParameter ("BirthYear"));
        }
        catch (NumberFormatException e)
        {
           Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=INVALID_BIRTH_YEAR", 
				    request, response);
	   return false;
        }

	if (byear < 1800 || byear > 2100)
	{
           Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=INVALID_BIRTH_YEAR", 
				    request, response);
	     return false;
	}
     }

     if (Util.isMissing(request.getParameter ("Password1")) ||
	 Util.isMissing(request.getParameter ("Password2")) ||
	 Util.isMissing(request.getParameter ("FirstName")) ||
	 Util.isMissing(request.getParameter ("Email")) ||
	 Util.isMissing(request.getParameter ("Question")) ||
	 Util.isMissing(request.getParameter ("Answer")))
     {
	 Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=MISSING_PARM", 
				 request, response);
	 return false;
     }

     // A Language value of "0" counts as no choice; because of the short-circuit, equals runs only
     // when isMissing returned false.
     if (Util.isMissing (request.getParameter ("Language")) || request.getParameter ("Language").equals("0"))
     {
	 Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=MISSING_PARM", 
				 request, response);
	 return false;
     }

     // Both passwords passed the missing check above, so this compares two supplied values; only
     // Password1 is stored by update.
     if (!request.getParameter ("Password1").equals( request.getParameter ("Password2") ))
     {
	 Util.gotoPage (member_page, "Status=UPDATEFAILED&Error=MISMATCH_PASSWORD", 
				 request, response);
	 return false;
     }

     return true;
  }


  /**
   * Binds the form values into one statement and returns OK only after executeUpdate and any
   * needed commit succeed; any exception is logged and FAILED is returned.
   */
  private int update (HttpServletRequest request, int flag, String userID)
  {
    String birthYear = request.getParameter ("BirthYear");
    String password = request.getParameter ("Password1");
    String firstName = request.getParameter ("FirstName");
    String lastName = request.getParameter ("LastName");
    String question = request.getParameter ("Question");
    String answer = request.getParameter ("Answer");
    String email = request.getParameter ("Email");
    String phone = request.getParameter ("Phone");
    String address = request.getParameter ("Address");

    // Language has been checked by validateFields, but Gender, Country, Occupation, Income,
    // Education and Household are only parsed here.
    int gender = Integer.parseInt (request.getParameter ("Gender"));
    int language = Integer.parseInt (request.getParameter ("Language"));
    int country = Integer.parseInt (request.getParameter ("Country"));
    int occupation = Integer.parseInt (request.getParameter ("Occupation"));
    int income = Integer.parseInt (request.getParameter ("Income"));
    int education = Integer.parseInt (request.getParameter ("Education"));
    int household = Integer.parseInt (request.getParameter ("Household"));

    Connection connection = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    int state = FAILED;

    try
    {
       connection = Util.getConnection ();

       if (flag == NEWUSER)
       {
          // Placeholder numbers follow the column list, from USER_ID at 1 to HINT_ANSWER at 17, so
          // adding a column means renumbering every later bind.
          ps = connection.prepareStatement (
            new String ("INSERT INTO MEMBER (USER_ID, PASSWORD, FIRSTNAME, LASTNAME, " +
                        "BIRTH_YEAR, GENDER, LANGUAGE, COUNTRY, OCCUPATION, INCOME, " +
                        "EDUCATION, HOUSEHOLD, EMAIL, PHONE, ADDRESS, HINT_QUESTION, " +
						"HINT_ANSWER) " +
						"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"));

          ps.setString (1, userID);
          ps.setString (2, password);
          ps.setString (3, firstName);

          // Optional fields are bound as SQL NULL when missing; BirthYear is stored as a string
          // even though validateFields checked it as a number.
          if (Util.isMissing (lastName))
             ps.setNull (4, Types.VARCHAR);
	  else
             ps.setString (4, lastName);

          if (Util.isMissing (birthYear))
             ps.setNull (5, Types.VARCHAR);
	  else
             ps.setString (5, birthYear);

          ps.setInt (6, gender);
          ps.setInt (7, language);
          ps.setInt (8, country);
          ps.setInt (9, occupation);
          ps.setInt (10, income);
          ps.setInt (11, education);
          ps.setInt (12, household);
          ps.setString (13, email);

          if (Util.isMissing (phone))
             ps.setNull (14, Types.VARCHAR);
	  else
             ps.setString (14, phone);

          if (Util.isMissing (address))
             ps.setNull (15, Types.VARCHAR);
	  else
             ps.setString (15, address);

          ps.setString (16, question);
          ps.setString (17, answer);
       }
       else
       {
          // Same fields as the insert, each shifted down by one, with userID moved to 17 for the
          // WHERE clause, so USER_ID itself is never changed.
          ps = connection.prepareStatement (
            new String ("UPDATE MEMBER SET PASSWORD = ?, FIRSTNAME = ?, LASTNAME = ?, " +
                        "BIRTH_YEAR = ?, GENDER = ?, LANGUAGE = ?, COUNTRY = ?, " +
						"OCCUPATION = ?, INCOME = ?, EDUCATION = ?, HOUSEHOLD = ?, " +
						"EMAIL = ?, PHONE = ?, ADDRESS = ?, HINT_QUESTION = ?, " +
						"HINT_ANSWER = ? WHERE USER_ID= ?"));

          ps.setString (1, password);
          ps.setString (2, firstName);

          if (Util.isMissing (lastName))
             ps.setNull (3, Types.VARCHAR);
	  else
             ps.setString (3, lastName);

          if (Util.isMissing (birthYear))
             ps.setNull (4, Types.VARCHAR);
	  else
             ps.setString (4, birthYear);

          ps.setInt (5, gender);
          ps.setInt (6, language);
          ps.setInt (7, country);
          ps.setInt (8, occupation);
          ps.setInt (9, income);
          ps.setInt (10, education);
          ps.setInt (11, household);
          ps.setString (12, email);

          if (Util.isMissing (phone))
             ps.setNull (13, Types.VARCHAR);
	  else
             ps.setString (13, phone);

          if (Util.isMissing (address))
             ps.setNull (14, Types.VARCHAR);
	  else
             ps.setString (14, address);

          ps.setString (15, question);
          ps.setString (16, answer);

          ps.setString (17, userID);
       }

       ps.executeUpdate ();
       // With auto-commit on, the statement is already committed; otherwise it is committed here
       // before state becomes OK.
       if (!connection.getAutoCommit ())
          connection.commit ();
       state = OK;
    }
    catch (Exception e)
    {
       Util.log ("MemberUpdateServlet.update(): JDBC update error. " + e.toString());
    }
    finally
    {
       // Each close sits in its own try, so a failing close does not skip the ones after it; the
       // connection is closed last.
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

    return state;
  }

}
