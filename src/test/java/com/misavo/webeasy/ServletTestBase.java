/*
 * Builds Mockito mocks of the request, session and response so a real servlet's init and service
 * can run, then reads the redirect it sends. Session values live in a plain map that tests can
 * read and seed, and the JDBC helpers go through Util.getConnection to the test database. Before
 * each test the tables are emptied and a new session is made; after each test the rollback setting
 * is turned back on.
 */
package com.misavo.webeasy;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Before;
import org.mockito.ArgumentCaptor;

/** Drives the servlets as the container does, over the test database and target/webroot. */
public abstract class ServletTestBase {
    /**
     * Marks each part of the multipart bodies, so it must not occur in any field or file content.
     */
    static final String BOUNDARY = "----TestBoundary42";

    /**
     * The map behind the current mock session; newSession replaces both, so a request built
     * earlier still returns the old session.
     */
    protected Map<String, Object> sessionValues;
    protected HttpSession session;

    static {
        // commit() in auto-commit mode fails, as it does on many databases
        System.setProperty("h2.forceAutoCommitOffOnCommit", "true");
    }

    /**
     * Tables not in this list keep their rows between tests.
     */
    @Before
    public void cleanShop() throws Exception {
        new File(Util.getPhysicalRoot() + Util.getDirTemp()).mkdirs();
        new File(Util.getPhysicalRoot() + Util.getDirImage()).mkdirs();
        String[] tables = {"MEMBER", "CATEGORY", "CATEGORY_DESCRIPTION", "ITEM", "ITEM_DESCRIPTION",
                           "MESSAGE", "ORDER_INFO", "ORDER_ITEM"};
        for (String table : tables)
            update("DELETE FROM " + table);
        newSession();
    }

    /** Switches the RollBackSupport setting; each test starts with it on. */
    @After
    public void rollBackSupport() throws Exception {
        setRollBackSupport(true);
    }

    /**
     * Edits Util2's cached Properties directly, so getRollBackSupport sees the change at once; the
     * field must already be loaded, since it stays null until the first setting is read.
     */
    protected static void setRollBackSupport(boolean on) throws Exception {
        Field settings = Util2.class.getDeclaredField("settings");
        settings.setAccessible(true);
        ((Properties) settings.get(null)).setProperty("RollBackSupport", Boolean.toString(on));
    }

    protected void newSession() {
        final Map<String, Object> values = new HashMap<String, Object>();
        sessionValues = values;
        session = mock(HttpSession.class);
        // Only getValue, putValue and removeValue are backed by the map; other session methods
        // return Mockito defaults.
        doAnswer(i -> values.get(i.getArgument(0))).when(session).getValue(anyString());
        doAnswer(i -> values.put(i.getArgument(0), i.getArgument(1))).when(session).putValue(anyString(), any());
        doAnswer(i -> values.remove(i.getArgument(0))).when(session).removeValue(anyString());
    }

    /** A form post; later pairs override earlier ones. */
    protected HttpServletRequest request(String... params) {
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getMethod()).thenReturn("POST");
        when(req.getServerName()).thenReturn("localhost");
        when(req.getServerPort()).thenReturn(8080);
        // The request is bound to whichever session is current when it is built.
        when(req.getSession(anyBoolean())).thenReturn(session);
        // A later stub for the same name replaces an earlier one, and names not given return null.
        for (int i = 0; i < params.length; i += 2)
            when(req.getParameter(params[i])).thenReturn(params[i + 1]);
        return req;
    }

    /** A multipart/form-data post: fields are name/value pairs, files name/filename/content triples. */
    protected HttpServletRequest multipart(String[] fields, String... files) throws Exception {
        StringBuffer body = new StringBuffer();
        // Parts are separated by CRLF-delimited boundary lines, as multipart/form-data requires,
        // and the closing delimiter ends with two dashes.
        for (int i = 0; i < fields.length; i += 2)
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        for (int i = 0; i < files.length; i += 3)
            body.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"")
                .append(files[i]).append("\"; filename=\"").append(files[i + 1])
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .append(files[i + 2]).append("\r\n");
        body.append("--").append(BOUNDARY).append("--\r\n");
        // ISO-8859-1 keeps one byte per character, so the content length matches the string;
        // characters outside that charset are replaced.
        byte[] bytes = body.toString().getBytes("ISO-8859-1");
        String type = "multipart/form-data; boundary=" + BOUNDARY;

        // getParameter is left unstubbed, so the servlet can read the fields only by parsing the
        // body.
        HttpServletRequest req = request();
        when(req.getContentType()).thenReturn(type);
        when(req.getHeader("Content-Type")).thenReturn(type);
        when(req.getContentLength()).thenReturn(bytes.length);
        when(req.getInputStream()).thenReturn(inputStream(bytes));
        return req;
    }

    /** A request body that holds these bytes. */
    public static ServletInputStream inputStream(byte[] bytes) {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            public int read() { return in.read(); }
            // Reports finished once every byte has been read; read returns -1 after that.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) {}
        };
    }

    /** Runs init and service on a new servlet and returns the redirect's URL. */
    protected String post(HttpServlet servlet, HttpServletRequest req) throws Exception {
        HttpServletResponse res = mock(HttpServletResponse.class);
        servlet.init(mock(ServletConfig.class));
        servlet.service(req, res);
        ArgumentCaptor<String> url = ArgumentCaptor.forClass(String.class);
        // verify expects exactly one sendRedirect call, so a servlet that forwards, writes a page
        // or redirects twice fails the test.
        verify(res).sendRedirect(url.capture());
        return url.getValue();
    }

    /**
     * Returns the first column of the first row as text, or null when no row matches; the
     * connection is closed either way.
     */
    protected static String query(String sql, Object... args) throws Exception {
        Connection con = Util.getConnection();
        try {
            ResultSet rs = prepare(con, sql, args).executeQuery();
            return rs.next() ? rs.getString(1) : null;
        } finally {
            con.close();
        }
    }

    protected static void update(String sql, Object... args) throws Exception {
        Connection con = Util.getConnection();
        try {
            prepare(con, sql, args).executeUpdate();
        } finally {
            con.close();
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] args) throws Exception {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        return ps;
    }

    /** The form's pairs followed by the changes, which override them in request(). */
    static String[] join(String[]... parts) {
        int size = 0;
        for (String[] part : parts)
            size += part.length;
        String[] all = new String[size];
        int pos = 0;
        for (String[] part : parts) {
            System.arraycopy(part, 0, all, pos, part.length);
            pos += part.length;
        }
        return all;
    }

    /**
     * Where the servlets store uploaded images, looked up by stored file name.
     */
    protected static File image(String name) {
        return new File(Util.getPhysicalRoot() + Util.getDirImage() + "/" + name);
    }
}
