/*
 * Posts forum messages through MessageInputServlet as the session's UserID and reads them back
 * through MessageBean. Board 1 is expected to exist, described as General discussion, before any
 * test runs, since the base only empties the member, catalogue, message and order tables.
 */
package com.misavo.webeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ForumTest extends ServletTestBase {
    /**
     * The servlet's outcome is read from which of these two URLs it redirects to.
     */
    static final String SUCCESS = "http://localhost:8080/UnregisterCopy/Forum.jsp?Parm=SUCCESS&UnregisterCopy=NotForProductionUse";
    static final String FAILED = "http://localhost:8080/UnregisterCopy/Forum.jsp?Parm=FAILED&UnregisterCopy=NotForProductionUse";

    private String forum(String... params) throws Exception {
        return post(new MessageInputServlet(), request(params));
    }

    @Test
    public void threadAndReplyAreListed() throws Exception {
        sessionValues.put("UserID", "alice");
        assertEquals(SUCCESS, forum("Parm", "CREATE", "BoardID", "1", "Subject", "Hello", "Message", "Café\nline"));
        sessionValues.put("UserID", "bob");
        assertEquals(SUCCESS, forum("Parm", "REPLY", "MessageID", "1", "Message", "Welcome"));
        // Replying to the reply nests it one level deeper: sort code 1.1.1, level 2 and a second
        // Re: prefix.
        assertEquals(SUCCESS, forum("Parm", "REPLY", "MessageID", "2", "Message", "Thanks"));

        MessageBean bean = new MessageBean();
        assertEquals("General discussion", bean.getBoardDes(1, 1));
        // The arguments are the board, the thread ID to continue after (0 for the first page) and
        // the page size; threadListPages passes the last shown ID to reach the next page.
        bean.refreshThreadList(1, 0, 10);
        assertEquals(1, bean.getThreadListSize());
        MessageBean.Message thread = bean.getThreadAt(0);
        assertEquals("Hello", thread.getSubject());
        assertEquals("alice", thread.getUserID());
        // Only the direct reply is counted, not the nested one.
        assertEquals(1, thread.getNumChildren());
        bean.toggleExpand(0);
        assertTrue(bean.getThreadAt(0).getExpand());

        // The message list holds the two replies but not the opening post.
        bean.refreshMessageList(thread.getThreadID(), 0);
        assertEquals(2, bean.getMessageListSize());
        MessageBean.Message reply = bean.getMessageAt(0);
        assertEquals("1.1", reply.getSortCode());
        assertEquals("Re: Hello", reply.getSubject());
        assertEquals("bob", reply.getUserID());
        assertEquals(1, reply.getLevel());
        assertEquals("1.1.1", bean.getMessageAt(1).getSortCode());
        assertEquals("Re: Re: Hello", bean.getMessageAt(1).getSubject());
        assertEquals(2, bean.getMessageAt(1).getLevel());

        assertEquals("Café\nline", bean.getMessageContent(1));
        // The stored text keeps its newline; Util.addBR turns it into <BR> for display.
        assertEquals("Café<BR>line", Util.addBR(bean.getMessageContent(1)));
        assertEquals("Welcome", bean.getMessageContent(reply.getMessageID()));
        assertEquals(1, bean.getMessage(reply.getMessageID()).getParentID());
    }

    @Test
    public void threadListPages() throws Exception {
        sessionValues.put("UserID", "alice");
        forum("Parm", "CREATE", "BoardID", "1", "Subject", "One", "Message", "a");
        // An empty message body is accepted on CREATE.
        forum("Parm", "CREATE", "BoardID", "1", "Subject", "Two", "Message", "");
        MessageBean bean = new MessageBean();
        bean.refreshThreadList(1, 0, 1);
        assertEquals("Two", bean.getThreadAt(0).getSubject());
        assertTrue(bean.getMoreThread());
        // Threads come newest first, so the page after Two holds One and nothing more.
        bean.refreshThreadList(1, bean.getThreadAt(0).getThreadID(), 1);
        assertEquals("One", bean.getThreadAt(0).getSubject());
        assertFalse(bean.getMoreThread());
    }

    @Test
    public void replyWorksWithoutRollBackSupport() throws Exception {
        setRollBackSupport(false);
        sessionValues.put("UserID", "alice");
        forum("Parm", "CREATE", "BoardID", "1", "Subject", "Hello", "Message", "a");
        assertEquals(SUCCESS, forum("Parm", "REPLY", "MessageID", "1", "Message", "b"));
        assertEquals("1.1", query("SELECT SORT_CODE FROM MESSAGE WHERE MESSAGE_ID = 2"));
    }

    @Test
    public void postingNeedsAMemberAndABoard() throws Exception {
        // Posting fails and stores nothing without a UserID in the session, without a BoardID,
        // with a non-numeric MessageID or with an unknown Parm.
        assertEquals(FAILED, forum("Parm", "CREATE", "BoardID", "1", "Subject", "Hi", "Message", "x"));
        sessionValues.put("UserID", "alice");
        assertEquals(FAILED, forum("Parm", "CREATE", "Subject", "Hi", "Message", "x"));
        assertEquals(FAILED, forum("Parm", "REPLY", "MessageID", "one", "Message", "x"));
        assertEquals(FAILED, forum("Parm", "DELETE"));
        assertNull(query("SELECT MESSAGE_ID FROM MESSAGE"));
    }
}
