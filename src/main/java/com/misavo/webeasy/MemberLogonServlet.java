package com.misavo.webeasy;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

//----------------------------------------------------------------------------//
// Objectives: 
//      This servlet is designed to check enetered user id/password with
//      original ones and update session context
//----------------------------------------------------------------------------//

public class MemberLogonServlet extends HttpServlet {

    // result values of authority checking
    static final int SUCCESS = 0;
    static final int INVALID = 1;
    static final int FAILED = 2;
    
    String member_page;
        
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        
        member_page = Util.getMemberPage();
    }

    public void destroy() {
        super.destroy();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {
        
        doPost(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        String result;
        String userID;
        String passwd;
        
        HttpSession session = req.getSession(true);
        session.removeValue("UserID");
        session.removeValue("FirstName");

        // new member: go to the member page for registration
        if ("new".equals(req.getParameter("MemberType"))) {
            Util.gotoPage(member_page, "Status=UPDATE", req, res);
            return;
        }

        // existing user: check authorities
        userID = req.getParameter("UserID");
        passwd = req.getParameter("Password");
        switch (checkAuthority(userID, passwd)) {
        case SUCCESS:
            // a new session id for the member who is now logged on
            req.changeSessionId();
            session.putValue("UserID", userID);

            // get FirstName from DB to track user
            MemberBean bean = new MemberBean();
            MemberBean.Member member = bean.getMember(userID);
            session.putValue("FirstName", member.getFirstName());
            session.putValue("Language", Integer.toString(member.getLanguage()));

            // redirect as member page if URI has NOT been recorded
            if (session.getValue("CheckedURI") == null)
                Util.gotoPage(member_page, "Status=SUCCESS", req, res);
            // redirect to URI that user first targeted
            else
                Util.gotoPage((String) session.getValue("CheckedURI"),
                              null, req, res);
            break;
            
        case INVALID:
            result = "Status=INVALID";
            Util.gotoPage(member_page, result, req, res);
            break;
            
        case FAILED:
            // construct parameters for gotoPage()
            String encodedUserID = URLEncoder.encode(userID);
            result = new String(new StringBuffer("Status=FAILED").
                                append("&UserID=").
                                append(encodedUserID).toString());
            Util.gotoPage(member_page, result, req, res);
            break;
            
        default:
            Util.log("MemberLogonServlet.doPost(): Invalid case.");
            
            // some failure, send result = retry later to user page
            result = "Status=RETRYLATER";
            Util.gotoPage(member_page, result, req, res);
            break;
        }
        
        return;
    }

    // check if user name + passwd is valid 
    private int checkAuthority(String userID, String passwd) {
        
        if (Util.isMissing(userID))
            return INVALID;

        if (Util.isMissing(passwd))
            return FAILED;
        
        int result = INVALID;
        String dbPwd;
                        
        // verify the validity of user by ID
        MemberBean bean = new MemberBean();
        MemberBean.Member member = bean.getMember(userID);
        dbPwd = member.getPassword();
        
        // no stored password: unknown user
        if (Util.isMissing(dbPwd))
            result = INVALID;
        else if (passwd.equals(dbPwd))
            result = SUCCESS;
        else
            result = FAILED;

        return result;
    }
}
