/*
 * Reads member records from the MEMBER table and wraps each row in a Member value object.
 * refreshList fills the shared member_list with a window of rows ordered by USER_ID and sets
 * more_available. getListSize, getMemberAt and getMoreAvailable read that state, so they reflect
 * only the latest refreshList call. getCount and getMember run their own queries.
 * MemberLogonServlet and MemberAnswerServlet call getMember to fetch the stored password, hint
 * answer, first name and language. Each query opens and closes its own connection and logs errors
 * instead of throwing.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

//----------------------------------------------------------------------------//
// Objectives: 
//      Wraper bean for MEMBER table.
//----------------------------------------------------------------------------//
public class MemberBean {

    /**
     * Holds one MEMBER row. The string getters hide null fields, and the coded attributes can be
     * turned into text in a chosen language.
     */
    public class Member {
        String user_id;
        String password;
        String firstname;
        String lastname;
        String birthyear;
        /**
         * Codes from gender to household are turned into text by the overloads that take a
         * language. Language is resolved through the LANGUAGE table and the rest through
         * AttrValueBean.
         */
        int gender;             // attribute codes
        int language;
        int country;
        int occupation;
        int income;
        int education;
        int household;
        String email;
        String phone;
        String address;
        String question;
        String answer;

        // constructor and destructor
        public Member() {
            // Sets every string to empty and leaves all codes at 0. getMember returns such a
            // Member when no row matches, and MemberLogonServlet treats its empty password as an
            // unknown user.
            user_id = "";
            password = "";
            firstname = "";
            lastname = "";
            birthyear = "";

            email = "";
            phone = "";
            address = "";
            question = "";
            answer = "";
        }

        /**
         * Stores the arguments as given, including nulls read from the ResultSet; the getters
         * below turn null strings into empty ones.
         */
        public Member(String puser_id, String ppassword, String pfirstname,
                      String plastname, String pbirthyear, int pgender,
                      int plang, int pcountry, int poccupation,
                      int pincome, int peducation, int phousehold,
                      String pemail, String pphone, String paddr, 
                      String pquestion, String panswer) {
            user_id = puser_id;
            password = ppassword;
            firstname = pfirstname;
            lastname = plastname;
            birthyear = pbirthyear;
            gender = pgender;
            language = plang;
            country = pcountry;
            occupation = poccupation;
            income = pincome;
            education = peducation;
            household = phousehold;
            email = pemail;
            phone = pphone;
            address = paddr;
            question = pquestion;
            answer = panswer;
        }

        // public methods
        // get attributes
        public String getUserID() {
            // The getters from getUserID to getAnswer all follow this pattern: a null field yields
            // an empty string, otherwise a new String with the same characters.
            if (user_id == null)
                return "";
            return new String(user_id);
        }

        public String getPassword() {
            if (password == null)
                return "";
            return new String(password);
        }

        public String getFirstName() {
            if (firstname == null)
                return "";
            return new String(firstname);
        }

        public String getLastName() {
            if (lastname == null)
                return "";
            return new String(lastname);
        }

        public String getBirthYear() {
            if (birthyear == null)
                return "";
            return new String(birthyear);
        }
        
        public String getEmail() {
            if (email == null)
                return "";
            return new String(email);
        }

        public String getPhone() {
            if (phone == null)
                return "";
            return new String(phone);
        }

        public String getAddress() {
            if (address == null)
                return "";
            return new String(address);
        }

        public String getQuestion() {
            if (question == null)
                return "";
            return new String(question);
        }
        
        /**
         * MemberAnswerServlet lower-cases both this value and the submitted answer before
         * comparing them.
         */
        public String getAnswer() {
            if (answer == null)
                return "";
            return new String(answer);
        }
        
        // get attributes code
        public int getGender() {
            // Returns the raw code stored from the GENDER column; getGender(int) maps the same
            // code to text.
            return gender;
        }

        public int getLanguage() {
            return language;
        }
        
        public int getCountry() {
            return country;
        }
        
        public int getOccupation() {
            return occupation;
        }
        
        public int getIncome() {
            return income;
        }
        
        public int getEducation() {
            return education;
        }
        
        public int getHousehold() {
            return household;
        }

        // get attribute description  
        public String getGender(int language) {
            // Looks up the gender code under the attribute name GENDER. For example, getGender(2)
            // asks AttrValueBean for that code's text in language 2. The overloads below do the
            // same for the other attribute names.
            return getDes("GENDER", gender, language);
        }

        public String getCountry(int language) {
            return getDes("COUNTRY", country, language);
        }

        public String getOccupation(int language) {
            return getDes("OCCUPATION", occupation, language);
        }

        public String getIncome(int language) {
            return getDes("INCOME", income, language);
        }

        public String getEducation(int language) {
            return getDes("EDUCATION", education, language);
        }

        public String getHousehold(int language) {
            return getDes("HOUSEHOLD", household, language);
        }

        // get attributes: desInLan is the language in which the 
        //     Return value is in.
        private String getDes(String attr, int currentValue, int desInLan) {
            // A new AttrValueBean is created for each call, so each description lookup is handled
            // by a fresh bean.
            AttrValueBean valueBean = new AttrValueBean();

            return valueBean.getValueDes(attr, currentValue, desInLan);
        }

        // get description of the member's language from LANGUAGE table
        public String getLanguage(int desInLan) {
            // Stays empty when no LANGUAGE row matches or the query fails, so the caller gets ""
            // rather than null in those cases.
            String langDes = "";
            // setup database connection
            Connection con = null;
            PreparedStatement stmt = null;
            ResultSet result = null;

            try {
                // setup a Connection object
                con = Util.getConnection();
                
                // create a parameterized PreparedStatement
                stmt = con.prepareStatement(new String("SELECT LANG_DES "
                                                       + "FROM LANGUAGE "
                                                       + "WHERE LANGUAGE = ?"));
                // The value bound here is the member's own language field, so the row found is the
                // one for the member's language code.
                stmt.setInt(1, language);
                result = stmt.executeQuery();

                // Only the first matching row is read.
                if (result.next())
                    langDes = result.getString("LANG_DES");
            }
            catch (Exception e) {
                Util.log(new StringBuffer("MemberBean.getLanguage(): JDBC error. ").
                         append(e.toString()).toString());
            }
            finally {
                // Closes the result set, then the statement, then the connection, each in its own
                // try so one failure does not stop the rest.
                try {
                    if (result != null)
                        result.close();
                }
                catch (Exception e) {}

                try {
                    if (stmt != null)
                        stmt.close();
                }
                catch (Exception e) {}

                // close connection
                try {
                    if (con != null)
                        con.close();
                }
                catch (Exception e) {}
            }

            return langDes;
        }
    }

    //------------------------------------------------------------------------//
    // MemberBean class implementation starts here
    //------------------------------------------------------------------------//

    // Represent a list of Members limited by a view threshold
    Vector member_list;
    
    // flag indicating whether more records exist
    boolean more_available;
        
    // Constructor
    public MemberBean() {
        // The list starts empty and the flag false, and both stay so until refreshList runs.
        member_list = new Vector();
        more_available = false;
    }
    
    // Destructor
    protected void finalize() throws Throwable {
        super.finalize();
    }
    
    // Refresh member_list limited within current threshold
    // inclusive: starting from "from" or not
    // from: starting member name
    // to: ending member name
    // maxRows: maximum # of records to read from database
    public void refreshList(boolean inclusive, 
                            String from, String to, int maxRows) {

        // free old list
        member_list.removeAllElements();

        // A bound that Util.isMissing rejects becomes the sentinel "*", which the branches below
        // treat as open-ended. Passing "*" directly has the same effect.
        if (Util.isMissing(from)) {
            from =  "*";
        }

        if (Util.isMissing(to)) {
            to = "*";
        }

        String inclusive_operator = null;
        // The inclusive flag only picks the lower-bound operator; the upper bound always uses <=.
        // For example, inclusive=false, from="bob" and to="dan" give USER_ID > ? AND USER_ID <= ?,
        // which leaves out bob but keeps dan.
        if (inclusive) 
            inclusive_operator = ">=";
        else 
            inclusive_operator = ">";

        String stmt = null;
        // Picks one of four query shapes by which bounds are open. Both open lists all members; an
        // open lower bound keeps ids up to to; an open upper bound keeps ids after from; both set
        // keeps ids between them. Every shape orders by USER_ID.
        if (from.equals("*") && to.equals("*")) {
            stmt = "SELECT * FROM MEMBER ORDER BY USER_ID";
        }
        else if (from.equals("*")) {  
            stmt = new String("SELECT * FROM MEMBER WHERE USER_ID <= ? "
                              + "ORDER BY USER_ID");
        }
        else if (to.equals("*")) {
            stmt = new String(new StringBuffer("SELECT * FROM MEMBER WHERE ").
                              append("USER_ID ").
                              append(inclusive_operator).
                              append(" ? ").
                              append("ORDER BY USER_ID").toString());
        }
        else {
            stmt = new String(new StringBuffer("SELECT * FROM MEMBER WHERE ").
                              append("USER_ID ").
                              append(inclusive_operator).
                              append(" ? AND USER_ID <= ? ").
                              append("ORDER BY USER_ID").toString());
        }
        
        // setup database connection
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;

        try {
            con = Util.getConnection();
            // The SQL depends on the branch above, so the bindings below repeat the same from and
            // to tests. Both set binds from then to, an open lower bound binds only to, an open
            // upper bound binds only from, and with both open nothing is bound.
            pstmt = con.prepareStatement(stmt);
            
            // prepare stmt
            if (!from.equals("*") && !to.equals("*")) {
                pstmt.setString(1, from);
                pstmt.setString(2, to);
            }
            else if (from.equals("*") && !to.equals("*")) {
                pstmt.setString(1, to);
            }
            else if (!from.equals("*") && to.equals("*")) {
                pstmt.setString(1, from);
            }

            result = pstmt.executeQuery();
            
            // Counts the rows copied so far, to cap the window at maxRows.
            int rows = 0;

            while (result.next()) {
                String user_id = result.getString("USER_ID");
                String password = result.getString("PASSWORD");
                String firstname = result.getString("FIRSTNAME");
                String lastname = result.getString("LASTNAME");
                String birthyear = result.getString("BIRTH_YEAR");
                
                int gender = result.getInt("GENDER");
                int language = result.getInt("LANGUAGE");
                int country = result.getInt("COUNTRY");
                int occu = result.getInt("OCCUPATION");
                int income = result.getInt("INCOME");
                int edu = result.getInt("EDUCATION");
                int house = result.getInt("HOUSEHOLD");
                
                String email = result.getString("EMAIL");
                String phone = result.getString("PHONE");
                String addr = result.getString("ADDRESS");
                String question = result.getString("HINT_QUESTION");
                String answer = result.getString("HINT_ANSWER");

                Member member = new Member(user_id, password, firstname,
                                           lastname, birthyear, gender, 
                                           language, country, occu, 
                                           income, edu, house, email,
                                           phone, addr, question, answer);
                member_list.addElement(member);
                
                rows++;
                // Stops once maxRows members are copied. For example, maxRows=20 with 50 matching
                // rows copies rows 1 to 20 and then breaks. A maxRows of 0 or less still copies
                // the first row, because the check runs after the row is added.
                if (rows >= maxRows)
                    break;
            }

            // check if more rows are available after previous query            
            if (result.next () == false) {
                // After a break the cursor sits on the last copied row, so one more next() shows
                // whether a further row exists; in the 50-row example it finds row 21 and the flag
                // becomes true. If the query throws, neither assignment runs and the flag keeps
                // its previous value.
                more_available = false;
            }
            else {
                more_available = true;
            }
        }
        catch (Exception e) {
            // The error is only logged, and the list then holds whatever rows were copied before
            // the failure.
            Util.log(new StringBuffer("MemberBean.refreshList(): JDBC error. ").
                     append(e.toString()).toString());
        }
        finally {
            // Closes resources in reverse order of opening, each in its own try so the connection
            // still closes if an earlier close fails.
            try {
                if (result != null)
                    result.close();
            }
            catch (Exception e) {}

            try {
                if (pstmt != null)
                    pstmt.close();
            }
            catch (Exception e) {}
            
            // close connection
            try {
                if (con != null)
                    con.close();
            }
            catch (Exception e) {}
        }

        return;
    }

    // Returns total size of current view list
    public int getListSize() {
        return member_list.size();
    }
    
    // Returns the member record at given index
    public Member getMemberAt(int index) {
        // Returns null and logs for any index outside 0 to size-1, for example index 20 in a
        // 20-member window.
        if ((index >= 0) && (index < member_list.size()))
            return (Member) member_list.elementAt(index);
        
        Util.log(new StringBuffer("MemberBean.getMemberAt(): member_list index ").
                 append("out of range. Index=").
                 append(Integer.toString(index)).toString());
        return null;
    }

    // Returns total count of members limiting within desired range
    // from: starting member-id 
    // to: ending member_id
    public int getCount(String from, String to) {
        // Missing bounds become the "*" sentinel, the same way as in refreshList.
        if (Util.isMissing(from)) {
            from = "*";
        }

        if (Util.isMissing(to)) {
            to = "*";
        }
        
        int memberCount = 0;

        String stmt = "";
        // Same bound shapes as refreshList, but the lower bound always uses >=. For example,
        // from="bob" and to="dan" count bob, any ids in between, and dan.
        if (from.equals("*") && to.equals("*")) {
            stmt = new String("SELECT COUNT(*) AS MEMBER_COUNT FROM MEMBER");
        }
        else if (from.equals("*")) {  
            stmt = new String("SELECT COUNT(*) AS MEMBER_COUNT FROM MEMBER "
                              + "WHERE USER_ID <= ?");
        }
        else if (to.equals("*")){
            stmt = new String("SELECT COUNT(*) AS MEMBER_COUNT FROM MEMBER "
                              + "WHERE USER_ID >= ?");
        }
        else {
            stmt = new String("SELECT COUNT(*) AS MEMBER_COUNT FROM MEMBER "
                              + "WHERE USER_ID >= ? AND USER_ID <= ?");
        }
        
        // setup database connection
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;
        try {
            con = Util.getConnection();
            pstmt = con.prepareStatement(stmt);
            
            // prepare stmt
            if (!from.equals("*") && !to.equals("*")) {
                // Bindings repeat the branch tests used to build the SQL, so the placeholder count
                // always matches.
                pstmt.setString(1, from);
                pstmt.setString(2, to);
            }
            else if (from.equals("*") && !to.equals("*")) {
                pstmt.setString(1, to);
            }
            else if (!from.equals("*") && to.equals("*")) {
                pstmt.setString(1, from);
            }
            
            result = pstmt.executeQuery();

            if (result.next()) {
                // COUNT(*) returns one row, so memberCount stays 0 only when the query fails or
                // returns no row.
                memberCount = result.getInt("MEMBER_COUNT");
            }
        }
        catch (Exception e) {
            Util.log(new StringBuffer("MemberBean.getCount(): JDBC error. ").
                     append(e.toString()).toString());
        }
        finally {
            try {
                if (result != null)
                    result.close();
            }
            catch (Exception e) {}

            try {
                if (pstmt != null)
                    pstmt.close();
            }
            catch (Exception e) {}
            
            // close connection
            try {
                if (con != null)
                    con.close();
            }
            catch (Exception e) {}
        }

        return memberCount;
    }

    // Returns flag indicating whether more records are available in 
    // frontend database
    public boolean getMoreAvailable() {
        // Reflects only the latest refreshList call and is false before any call.
        return more_available;
    }

    // Get member with desired user id 
    public Member getMember(String userID) {
        // Fallback with empty strings and zero codes. It is returned when no row has this USER_ID
        // or the query fails, and callers cannot tell these two cases apart.
        Member member = new Member();
        
        String stmt = "SELECT * FROM MEMBER WHERE USER_ID = ?";
        
        // setup database connection
        Connection con = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;
        
        try {
            con = Util.getConnection();
            pstmt = con.prepareStatement(stmt);
            
            // prepare stmt
            pstmt.setString(1, userID);
            
            result = pstmt.executeQuery();
            
            // Uses if rather than while, so only the first row with this id is read.
            if (result.next()) {
                String user_id = result.getString("USER_ID");
                String passwd = result.getString("PASSWORD");
                String fname = result.getString("FIRSTNAME");
                String lname = result.getString("LASTNAME");
                String year = result.getString("BIRTH_YEAR");

                int gender = result.getInt("GENDER");
                int language = result.getInt("LANGUAGE");
                int country = result.getInt("COUNTRY");
                int occu = result.getInt("OCCUPATION");
                int income = result.getInt("INCOME");
                int edu = result.getInt("EDUCATION");
                int house = result.getInt("HOUSEHOLD");

                String email = result.getString("EMAIL");
                String phone = result.getString("PHONE");
                String addr = result.getString("ADDRESS");
                String question = result.getString("HINT_QUESTION");
                String answer = result.getString("HINT_ANSWER");
      
                // Built from the same columns refreshList reads, so both paths produce Members
                // with identical field meanings.
                member = new Member(user_id, passwd, fname, lname, year, gender,
                                    language, country, occu, income, edu, house,
                                    email, phone, addr, question, answer);
            }
        }
        catch (Exception e) {
            Util.log(new StringBuffer("MemberBean.getMember(): JDBC error. ").
                     append(e.toString()).toString());
        }
        finally {
            // Closes the result set, statement and connection in that order, ignoring a failure in
            // any one close.
            try {
                if (result != null)
                    result.close();
            }
            catch (Exception e) {}

            try {
                if (pstmt != null)
                    pstmt.close();
            }
            catch (Exception e) {}
            
            // close connection
            try {
                if (con != null)
                    con.close();
            }
            catch (Exception e) {}
        }

        return member;
    }
}
