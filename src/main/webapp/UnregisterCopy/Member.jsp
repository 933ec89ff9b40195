<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<jsp:useBean id="members" class="com.misavo.webeasy.MemberBean" scope="page" />
<%!
    // a select of an attribute's values, with a "0" choose-one option
    String choices(String name, String attr, int selected, int lang) {
        AttrValueBean values = new AttrValueBean();
        values.refreshList(attr, lang);
        StringBuffer html = new StringBuffer("<select name=\"").append(name)
                                .append("\"><option value=\"0\">Choose one</option>");
        for (int i = 0; i < values.getListSize(); i++) {
            AttrValueBean.AttrValue value = values.getAttrValueAt(i);
            html.append("<option value=\"").append(value.getValueID()).append("\"");
            if (value.getValueID() == selected)
                html.append(" selected");
            html.append(">").append(Util.encodeHTML(value.getValueDes())).append("</option>");
        }
        return html.append("</select>").toString();
    }
%>
<html>
<head><title>Member</title></head>
<body>
<%@ include file="header.jspf" %>
<%
    String status = request.getParameter("Status");
    String error = request.getParameter("Error");
    String message = null;
    if ("SUCCESS".equals(status))
        message = "You are logged on.";
    else if ("INVALID".equals(status))
        message = "No member has that user id: check it, or register as a new member.";
    else if ("FAILED".equals(status))
        message = "The password is wrong.";
    else if ("RETRYLATER".equals(status))
        message = "Your log on could not be checked; please try again later.";
    else if ("ANSWERSUCCESS".equals(status))
        message = "Your answer is right and you are logged on. Your password is: "
                  + Util.encodeHTML(request.getParameter("Password"));
    else if ("ANSWERFAILED".equals(status))
        message = "That answer is wrong.";
    else if ("UPDATESUCCESS".equals(status))
        message = "Your profile has been saved.";
    else if ("UPDATEFAILED".equals(status)) {
        if ("MISSING_PARM".equals(error))
            message = "Please fill in every field marked *, and choose a language.";
        else if ("USED_ID".equals(error))
            message = "That user id is taken: please choose another.";
        else if ("INVALID_BIRTH_YEAR".equals(error))
            message = "The birth year must be a number from 1800 to 2100.";
        else if ("MISMATCH_PASSWORD".equals(error))
            message = "The two passwords differ: please type the same password twice.";
        else
            message = "Your profile could not be saved; please try again later.";
    }
    if (message != null) {
%>
<p><%= message %></p>
<%
    }

    MemberBean.Member member = null;
    if (userID != null) {
        member = members.getMember(userID);
%>
<h2>Your profile</h2>
<table>
<tr><td>User id</td><td><%= Util.encodeHTML(member.getUserID()) %></td></tr>
<tr><td>Name</td><td><%= Util.encodeHTML(member.getFirstName() + " " + member.getLastName()) %></td></tr>
<tr><td>Birth year</td><td><%= Util.encodeHTML(member.getBirthYear()) %></td></tr>
<tr><td>E-mail</td><td><%= Util.encodeHTML(member.getEmail()) %></td></tr>
<tr><td>Phone</td><td><%= Util.encodeHTML(member.getPhone()) %></td></tr>
<tr><td>Address</td><td><%= Util.encodeHTML(member.getAddress()) %></td></tr>
<tr><td>Gender</td><td><%= Util.encodeHTML(member.getGender(lang)) %></td></tr>
<tr><td>Country</td><td><%= Util.encodeHTML(member.getCountry(lang)) %></td></tr>
<tr><td>Occupation</td><td><%= Util.encodeHTML(member.getOccupation(lang)) %></td></tr>
<tr><td>Income</td><td><%= Util.encodeHTML(member.getIncome(lang)) %></td></tr>
<tr><td>Education</td><td><%= Util.encodeHTML(member.getEducation(lang)) %></td></tr>
<tr><td>Household</td><td><%= Util.encodeHTML(member.getHousehold(lang)) %></td></tr>
<tr><td>Language</td><td><%= Util.encodeHTML(member.getLanguage(lang)) %></td></tr>
<tr><td>Hint question</td><td><%= Util.encodeHTML(member.getQuestion()) %></td></tr>
</table>
<h2>Update your profile</h2>
<p>Type your password, or a new one, twice.</p>
<%
    } else {
        String failedID = request.getParameter("UserID");
        if ("FAILED".equals(status) && !Util.isMissing(failedID)) {
            String question = members.getMember(failedID).getQuestion();
            if (!Util.isMissing(question)) {
%>
<h2>Forgot your password?</h2>
<form action="<%= Util.getServletRoot() %>/MemberAnswerServlet" method="post">
<input type="hidden" name="UserID" value="<%= Util.encodeHTML(failedID) %>">
<p>Your hint question: <%= Util.encodeHTML(question) %><br>
Answer: <input type="text" name="Answer"> <input type="submit" value="Answer"></p>
</form>
<%
            }
        }
        if ("UPDATE".equals(status) || "UPDATEFAILED".equals(status)) {
            member = members.new Member();
%>
<h2>Register as a new member</h2>
<%      } else { %>
<h2>Log on</h2>
<form action="<%= Util.getServletRoot() %>/MemberLogonServlet" method="post">
<p>User id: <input type="text" name="UserID" value="<%= Util.encodeHTML(failedID) %>"><br>
Password: <input type="password" name="Password"><br>
<input type="radio" name="MemberType" value="existing" checked> I am a member<br>
<input type="radio" name="MemberType" value="new"> I am new and want to register</p>
<p><input type="submit" value="Continue"></p>
</form>
<%
        }
    }
    if (member != null) {
%>
<form action="<%= Util.getServletRoot() %>/MemberUpdateServlet" method="post">
<p>Fields marked * must be filled in.</p>
<table>
<% if (userID == null) { %>
<tr><td>User id *</td><td><input type="text" name="UserID"></td></tr>
<% } %>
<tr><td>Password *</td><td><input type="password" name="Password1"></td></tr>
<tr><td>Password again *</td><td><input type="password" name="Password2"></td></tr>
<tr><td>First name *</td><td><input type="text" name="FirstName" value="<%= Util.encodeHTML(member.getFirstName()) %>"></td></tr>
<tr><td>Last name</td><td><input type="text" name="LastName" value="<%= Util.encodeHTML(member.getLastName()) %>"></td></tr>
<tr><td>Birth year</td><td><input type="text" name="BirthYear" size="4" value="<%= Util.encodeHTML(member.getBirthYear()) %>"></td></tr>
<tr><td>E-mail *</td><td><input type="text" name="Email" value="<%= Util.encodeHTML(member.getEmail()) %>"></td></tr>
<tr><td>Phone</td><td><input type="text" name="Phone" value="<%= Util.encodeHTML(member.getPhone()) %>"></td></tr>
<tr><td>Address</td><td><input type="text" name="Address" size="50" value="<%= Util.encodeHTML(member.getAddress()) %>"></td></tr>
<tr><td>Gender</td><td><%= choices("Gender", "GENDER", member.getGender(), lang) %></td></tr>
<tr><td>Country</td><td><%= choices("Country", "COUNTRY", member.getCountry(), lang) %></td></tr>
<tr><td>Occupation</td><td><%= choices("Occupation", "OCCUPATION", member.getOccupation(), lang) %></td></tr>
<tr><td>Income</td><td><%= choices("Income", "INCOME", member.getIncome(), lang) %></td></tr>
<tr><td>Education</td><td><%= choices("Education", "EDUCATION", member.getEducation(), lang) %></td></tr>
<tr><td>Household</td><td><%= choices("Household", "HOUSEHOLD", member.getHousehold(), lang) %></td></tr>
<tr><td>Language *</td><td><select name="Language"><option value="0">Choose one</option>
<option value="1"<%= member.getLanguage() == 1 ? " selected" : "" %>>English</option></select></td></tr>
<tr><td>Hint question *</td><td><input type="text" name="Question" size="50" value="<%= Util.encodeHTML(member.getQuestion()) %>"></td></tr>
<tr><td>Hint answer *</td><td><input type="text" name="Answer" value="<%= Util.encodeHTML(member.getAnswer()) %>"></td></tr>
</table>
<p><input type="submit" value="Save"></p>
</form>
<%  } %>
</body>
</html>
