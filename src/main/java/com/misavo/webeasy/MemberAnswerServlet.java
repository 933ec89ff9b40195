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
//      This servlet checks a member's answer to the hint question and
//      updates the session context
//----------------------------------------------------------------------------//

public class MemberAnswerServlet extends HttpServlet {
    // possible results of answer checking
    static final int SUCCESS = 0;
    static final int FAILED = 1;
    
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
        String userID = req.getParameter("UserID");
        String answer = req.getParameter("Answer");
        HttpSession session = req.getSession(true);
        MemberBean.Member member;
        
        // remove user id/firstname from session
        session.removeValue("UserID");
        session.removeValue("FirstName");

        // check answer
        switch (checkAnswer(userID, answer)) {
        case SUCCESS:
            // use UserID to get object Member from database
            MemberBean bean = new MemberBean();
            member = bean.getMember(userID);
            // insert User ID && First Name into session, under a new session id
            req.changeSessionId();
            session.putValue("UserID", userID);
            session.putValue("FirstName", member.getFirstName());
            session.putValue("Language", Integer.toString(member.getLanguage()));
 
            // construct parameters for gotoPage()
            String encodedPasswd = URLEncoder.encode(member.getPassword());
            result = new String(new StringBuffer("Status=ANSWERSUCCESS").
                                append("&Password=").
                                append(encodedPasswd).toString());

            // send back member page
            Util.gotoPage(member_page, result, req, res);
            break;
            
        case FAILED:
            result = "Status=ANSWERFAILED";
            Util.gotoPage(member_page, result, req, res);
            break;
            
        default:
            Util.log("MemberAnswerServlet.doPost(): Invalid case.");
            
            // some failure, send result = retry later to user page
            result = "Status=RETRYLATER";
            Util.gotoPage(member_page, result, req, res);
            break;
        }
        
        return;
    }

    // check if the given answer is valid
    private int checkAnswer(String userID, String answer) {

        if (Util.isMissing(answer) || Util.isMissing(userID))
            return FAILED;

        int result = FAILED;

        // verify the validity of user by ID
        MemberBean bean = new MemberBean();
        MemberBean.Member member = bean.getMember(userID);
        
        // check answer (case-insensitive)
        if (answer.toLowerCase().equals(member.getAnswer().toLowerCase()))
            result = SUCCESS;
        
        return result;
    }
}
