/*
 * Reads named settings from a properties resource on the classpath the first time any is asked
 * for, keeps them in one static Properties object, and serves them through getters. getConnection
 * loads the driver class named by the Driver setting and opens a DriverManager connection with the
 * URL, User and Password settings.
 */
package com.misavo.webeasy;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

//----------------------------------------------------------------------------//
// Objectives: 
//      Reads the site settings from Util2.properties on the classpath and
//      opens JDBC connections with them
//----------------------------------------------------------------------------//

public class Util2 {

    /**
     * The leading slash makes the lookup start at the classpath root rather than at this class's
     * package.
     */
    private static final String SETTINGS_FILE   = "/Util2.properties";

    /**
     * Null until the first getSetting call; ServletTestBase reads and edits it by this exact name
     * through reflection.
     */
    private static Properties settings = null;

    /**
     * Any failure, from the driver class to the connection, is logged and yields null, so callers
     * must check the result.
     */
    public static Connection getConnection() {
        Connection con = null;
        try {
            Class.forName(getSetting("Driver"));
            con = DriverManager.getConnection(getSetting("URL"),
                                              getSetting("User"),
                                              getSetting("Password"));
        } catch (Exception e) {
            String message = new StringBuffer("Util2.getConnection(): ")
                                        .append(e.toString()).toString();
            Util.log(message);
        }
        return con;
    }

    public static String getPhysicalRoot() {
        return getSetting("PhysicalRoot");
    }

    public static String getJspRoot() {
        return getSetting("JspRoot");
    }

    public static String getServletRoot() {
        return getSetting("ServletRoot");
    }

    public static boolean getRollBackSupport() {
        // Only the exact lowercase text true turns a flag on; a missing key or True gives false.
        return "true".equals(getSetting("RollBackSupport"));
    }

    public static boolean getSSLSupport() {
        return "true".equals(getSetting("SSLSupport"));
    }

    private static synchronized String getSetting(String name) {
        // Loads at most once under the class lock; if the read fails, the empty or partly filled
        // Properties stays cached and is not read again.
        if (settings == null) {
            settings = new Properties();
            InputStream is = null;
            try {
                is = Util2.class.getResourceAsStream(SETTINGS_FILE);
                settings.load(is);
            } catch (Exception e) {
                String message = new StringBuffer("Util2.getSetting(): cannot read ")
                                            .append(SETTINGS_FILE).append(". ")
                                            .append(e.toString()).toString();
                Util.log(message);
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {}
            }
        }
        return settings.getProperty(name);
    }
}
