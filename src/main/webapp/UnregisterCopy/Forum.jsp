<%@ page contentType="text/html; charset=UTF-8" import="com.misavo.webeasy.*" %>
<jsp:useBean id="forum" class="com.misavo.webeasy.MessageBean" scope="session" />
<html>
<head><title>Forum</title></head>
<body>
<%@ include file="header.jspf" %>
<%
    final int PAGE_SIZE = 10;
    int board = 1;
    int lastThreadID = 0;
    int messageID = 0;
    try {
        if (request.getParameter("BoardID") != null)
            board = Integer.parseInt(request.getParameter("BoardID"));
        if (request.getParameter("LastThreadID") != null)
            lastThreadID = Integer.parseInt(request.getParameter("LastThreadID"));
        if (request.getParameter("MessageID") != null)
            messageID = Integer.parseInt(request.getParameter("MessageID"));
    } catch (NumberFormatException e) {}
    String boardLink = "Forum.jsp?BoardID=" + board;
    String parm = request.getParameter("Parm");
%>
<h2><%= Util.encodeHTML(forum.getBoardDes(board, lang)) %></h2>
<% if ("SUCCESS".equals(parm)) { %>
<p>Your message has been posted.</p>
<% } else if ("FAILED".equals(parm)) { %>
<p>The message could not be posted: please log on first.</p>
<%
    }
    if (userID == null) {
        // MemberLogonServlet sends the member back here after log on
        session.putValue("CheckedURI", request.getRequestURI());
    }

    if (messageID != 0) {
        MessageBean.Message message = forum.getMessage(messageID);
        if (message.getMessageID() == 0) {
%>
<p>There is no such message.</p>
<%      } else { %>
<h3><%= Util.encodeHTML(message.getSubject()) %></h3>
<p>By <%= Util.encodeHTML(message.getUserID()) %> on <%= message.getCreateDate() %></p>
<p><%= Util.encodeHTML(Util.addBR(forum.getMessageContent(messageID))) %></p>
<%          if (userID != null) { %>
<form action="<%= Util.getServletRoot() %>/MessageInputServlet" method="post">
<input type="hidden" name="Parm" value="REPLY">
<input type="hidden" name="MessageID" value="<%= messageID %>">
<p>Reply:<br><textarea name="Message" rows="6" cols="60"></textarea><br>
<input type="submit" value="Post the reply"></p>
</form>
<%          } else { %>
<p>Please <a href="Member.jsp">log on or register</a> to reply.</p>
<%
            }
        }
%>
<p><a href="<%= boardLink %>">Back to the threads</a></p>
<%
    } else {
        // Expand toggles a thread of the page already shown; anything else reads a page anew
        if (request.getParameter("Expand") != null) {
            try {
                forum.toggleExpand(Integer.parseInt(request.getParameter("Expand")));
            } catch (NumberFormatException e) {}
        } else
            forum.refreshThreadList(board, lastThreadID, PAGE_SIZE);

        if (forum.getThreadListSize() == 0) {
%>
<p>There are no threads yet.</p>
<%      } %>
<ul>
<%
        for (int i = 0; i < forum.getThreadListSize(); i++) {
            MessageBean.Message thread = forum.getThreadAt(i);
%>
<li><a href="<%= boardLink %>&MessageID=<%= thread.getMessageID() %>"><%= Util.encodeHTML(thread.getSubject()) %></a>
by <%= Util.encodeHTML(thread.getUserID()) %> on <%= thread.getCreateDate() %>,
<%= thread.getNumChildren() %> replies
<%          if (thread.getNumChildren() > 0) { %>
<a href="<%= boardLink %>&Expand=<%= i %>"><%= thread.getExpand() ? "hide" : "show" %> the replies</a>
<%
            }
            if (thread.getExpand()) {
                forum.refreshMessageList(thread.getThreadID(), 0);
                for (int j = 0; j < forum.getMessageListSize(); j++) {
                    MessageBean.Message reply = forum.getMessageAt(j);
                    StringBuffer indent = new StringBuffer();
                    for (int k = 0; k < reply.getLevel(); k++)
                        indent.append("&nbsp;&nbsp;&nbsp;&nbsp;");
%>
<br><%= indent %><a href="<%= boardLink %>&MessageID=<%= reply.getMessageID() %>"><%= Util.encodeHTML(reply.getSubject()) %></a>
by <%= Util.encodeHTML(reply.getUserID()) %> on <%= reply.getCreateDate() %>
<%
                }
            }
%>
</li>
<%      } %>
</ul>
<% if (lastThreadID != 0) { %><a href="<%= boardLink %>">First page</a><% } %>
<% if (forum.getMoreThread()) { %>
<a href="<%= boardLink %>&LastThreadID=<%= forum.getThreadAt(forum.getThreadListSize() - 1).getThreadID() %>">More threads</a>
<% } %>
<h3>Start a new thread</h3>
<%      if (userID != null) { %>
<form action="<%= Util.getServletRoot() %>/MessageInputServlet" method="post">
<input type="hidden" name="Parm" value="CREATE">
<input type="hidden" name="BoardID" value="<%= board %>">
<p>Subject: <input type="text" name="Subject" size="50"><br>
<textarea name="Message" rows="6" cols="60"></textarea><br>
<input type="submit" value="Post the thread"></p>
</form>
<%      } else { %>
<p>Please <a href="Member.jsp">log on or register</a> to post.</p>
<%
        }
    }
%>
</body>
</html>
