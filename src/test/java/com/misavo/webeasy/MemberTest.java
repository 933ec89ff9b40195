/*
 * Covers member registration, logon, password-hint recovery, profile update and the member list,
 * each through its servlet, with the redirect URL as the result. register and logon start a new
 * session first, so each call acts as a fresh visitor and sessionValues shows only what that call
 * stored.
 */
package com.misavo.webeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class MemberTest extends ServletTestBase {
    static final String PAGE = "http://localhost:8080/UnregisterCopy/Member.jsp?";

    /**
     * A complete, valid registration form without UserID; join appends changes after it, and the
     * later pair wins when request() stubs the same name.
     */
    static final String[] PROFILE = {
        "Password1", "pw1", "Password2", "pw1", "FirstName", "Alice", "LastName", "Lin",
        "BirthYear", "1990", "Email", "alice@example.org", "Phone", "555-0101", "Address", "1 Main St",
        "Question", "First pet?", "Answer", "Cat", "Gender", "2", "Language", "1", "Country", "1",
        "Occupation", "2", "Income", "1", "Education", "2", "Household", "1"};

    private String register(String userID, String... changes) throws Exception {
        newSession();
        return post(new MemberUpdateServlet(), request(join(new String[] {"UserID", userID}, PROFILE, changes)));
    }

    private String logon(String... params) throws Exception {
        newSession();
        return post(new MemberLogonServlet(), request(params));
    }

    @Test
    public void registerStoresTheMemberAndLogsOn() throws Exception {
        // verify checks that the session ID was changed once the new member is logged on.
        HttpServletRequest req = request(join(new String[] {"UserID", "alice"}, PROFILE));
        assertEquals(PAGE + "Status=UPDATESUCCESS&UnregisterCopy=NotForProductionUse", post(new MemberUpdateServlet(), req));
        verify(req).changeSessionId();
        assertEquals("alice", sessionValues.get("UserID"));
        assertEquals("Alice", query("SELECT FIRSTNAME FROM MEMBER WHERE USER_ID = ?", "alice"));
    }

    @Test
    public void registerRejectsBadForms() throws Exception {
        // Mismatched passwords, a blank Email, Language 0 and a birth year that is out of range or
        // not numeric each fail with their own Error code, and nothing is stored or logged on.
        assertTrue(register("bob", "Password2", "other").startsWith(PAGE + "Status=UPDATEFAILED&Error=MISMATCH_PASSWORD"));
        assertTrue(register("bob", "Email", " ").startsWith(PAGE + "Status=UPDATEFAILED&Error=MISSING_PARM"));
        assertTrue(register("bob", "Language", "0").startsWith(PAGE + "Status=UPDATEFAILED&Error=MISSING_PARM"));
        assertTrue(register("bob", "BirthYear", "1700").startsWith(PAGE + "Status=UPDATEFAILED&Error=INVALID_BIRTH_YEAR"));
        assertTrue(register("bob", "BirthYear", "19x0").startsWith(PAGE + "Status=UPDATEFAILED&Error=INVALID_BIRTH_YEAR"));
        assertNull(query("SELECT USER_ID FROM MEMBER WHERE USER_ID = ?", "bob"));
        assertNull(sessionValues.get("UserID"));

        register("alice");
        // A taken UserID fails with USED_ID and leaves the first member's row unchanged.
        assertTrue(register("alice", "FirstName", "Other").startsWith(PAGE + "Status=UPDATEFAILED&Error=USED_ID"));
        assertEquals("Alice", query("SELECT FIRSTNAME FROM MEMBER WHERE USER_ID = ?", "alice"));
    }

    @Test
    public void logonChecksThePassword() throws Exception {
        register("alice");
        // A good logon puts UserID, FirstName and Language in the session.
        assertEquals(PAGE + "Status=SUCCESS&UnregisterCopy=NotForProductionUse",
                     logon("UserID", "alice", "Password", "pw1"));
        assertEquals("alice", sessionValues.get("UserID"));
        assertEquals("Alice", sessionValues.get("FirstName"));
        assertEquals("1", sessionValues.get("Language"));

        // A wrong or missing password echoes the UserID back with FAILED, an unknown user gives
        // INVALID, and MemberType new sends the visitor to the registration form.
        assertEquals(PAGE + "Status=FAILED&UserID=alice&UnregisterCopy=NotForProductionUse",
                     logon("UserID", "alice", "Password", "wrong"));
        assertNull(sessionValues.get("UserID"));
        assertTrue(logon("UserID", "alice").startsWith(PAGE + "Status=FAILED&UserID=alice"));
        assertTrue(logon("UserID", "nobody", "Password", "pw1").startsWith(PAGE + "Status=INVALID"));
        assertTrue(logon("MemberType", "new").startsWith(PAGE + "Status=UPDATE&"));
    }

    @Test
    public void logonReturnsToTheCheckedPage() throws Exception {
        register("alice");
        newSession();
        // A CheckedURI in the session makes logon return to that page instead of the member page.
        sessionValues.put("CheckedURI", "/UnregisterCopy/Cart.jsp");
        HttpServletRequest req = request("UserID", "alice", "Password", "pw1");
        assertEquals("http://localhost:8080/UnregisterCopy/Cart.jsp?UnregisterCopy=NotForProductionUse",
                     post(new MemberLogonServlet(), req));
        verify(req).changeSessionId();
    }

    @Test
    public void hintAnswerGivesThePassword() throws Exception {
        register("alice");
        newSession();
        // The hint answer matches regardless of case, cAT against Cat; success logs the member on
        // and puts the password in the redirect.
        HttpServletRequest req = request("UserID", "alice", "Answer", "cAT");
        assertEquals(PAGE + "Status=ANSWERSUCCESS&Password=pw1&UnregisterCopy=NotForProductionUse",
                     post(new MemberAnswerServlet(), req));
        verify(req).changeSessionId();
        assertEquals("alice", sessionValues.get("UserID"));

        newSession();
        assertTrue(post(new MemberAnswerServlet(), request("UserID", "alice", "Answer", "Dog"))
                   .startsWith(PAGE + "Status=ANSWERFAILED"));
        assertNull(sessionValues.get("UserID"));
    }

    @Test
    public void profileUpdateChangesTheSessionMember() throws Exception {
        register("alice");
        // The session left by register still holds the member, so the update applies to that
        // member and the UserID parameter is ignored: no row for the new ID appears.
        String[] changes = {"UserID", "mallory", "FirstName", "Alicia", "Password1", "pw2", "Password2", "pw2",
                            "Gender", "1", "Country", "2"};
        assertTrue(post(new MemberUpdateServlet(), request(join(PROFILE, changes)))
                   .startsWith(PAGE + "Status=UPDATESUCCESS"));
        assertEquals("Alicia", sessionValues.get("FirstName"));
        assertNull(query("SELECT USER_ID FROM MEMBER WHERE USER_ID = ?", "mallory"));

        // The new codes for gender and country are read back as their labels.
        MemberBean.Member member = new MemberBean().getMember("alice");
        assertEquals("pw2", member.getPassword());
        assertEquals("Male", member.getGender(1));
        assertEquals("United States", member.getCountry(1));
        assertEquals("Employee", member.getOccupation(1));
        assertEquals("English", member.getLanguage(1));
    }

    @Test
    public void memberListPages() throws Exception {
        register("carol");
        register("alice");
        register("bob");
        MemberBean bean = new MemberBean();
        // With three IDs, a first bound of b counts the two IDs from b upward, and a second bound
        // of bob counts the two up to and including it.
        assertEquals(3, bean.getCount("", ""));
        assertEquals(2, bean.getCount("b", ""));
        assertEquals(2, bean.getCount("", "bob"));

        // A page size of 2 returns two IDs starting with the lowest and reports more; the call
        // from bob returns only the one ID after it.
        bean.refreshList(true, "", "", 2);
        assertEquals(2, bean.getListSize());
        assertEquals("alice", bean.getMemberAt(0).getUserID());
        assertTrue(bean.getMoreAvailable());

        bean.refreshList(false, "bob", "", 2);
        assertEquals(1, bean.getListSize());
        assertEquals("carol", bean.getMemberAt(0).getUserID());
        assertFalse(bean.getMoreAvailable());

        bean.refreshList(true, "alice", "bob", 5);
        assertEquals(2, bean.getListSize());
        assertFalse(bean.getMoreAvailable());
    }
}
