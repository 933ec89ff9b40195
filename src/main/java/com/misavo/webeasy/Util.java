/*
 * Static helpers for the web pages. They build absolute redirect URLs from the request's server
 * name and port plus a root and a directory constant, escape or reformat text for HTML, pad
 * integers, test for blank strings and append timestamped lines to a log file. The JSP root,
 * physical root, SSL flag and rollback flag come from Util2 on each call, while page and directory
 * names are constants held here. Failures in connection lookup, redirects and reformatting are not
 * thrown to callers; they are written through log, which falls back to standard output when the
 * file cannot be written.
 */
package com.misavo.webeasy;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Util {
	
    /**
     * Directory placed after the JSP root by gotoPage and gotoSecurePage; the same text is the key
     * of the extra query parameter gotoPage appends.
     */
    private static final String DIR_ENGLISH     = "/UnregisterCopy";
    /**
     * Directory placed after the JSP root by gotoAdminPage.
     */
    private static final String DIR_ADMIN       = "/Admin";
    private static final String DIR_IMAGE       = "/pimages";
    private static final String DIR_TEMP        = "/temp";
    
    /**
     * File name joined to the physical root with a slash to form the path that log appends to.
     */
    private static final String LOG_FILE        = "webeasy.log";
    
    /**
     * Bare page names handed out by the getters at the end of the class.
     */
    private static final String MEMBER_PAGE     = "Member.jsp";
    private static final String FORUM_PAGE      = "Forum.jsp";
    private static final String PRODUCT_PAGE    = "Product.jsp";
    private static final String CART_PAGE       = "Cart.jsp";
    private static final String ADMIN_PAGE      = "index.html";
    
    private static final String ADD_CAT_PAGE    = "AddCategory.jsp";
    private static final String EDIT_CAT_PAGE   = "EditCategory.jsp";
    private static final String REMOVE_CAT_PAGE = "RemoveCategory.jsp";
    private static final String ADD_ITEM_PAGE   = "AddItem.jsp";
    private static final String EDIT_ITEM_PAGE  = "EditItem.jsp";
    private static final String REMOVE_ITEM_PAGE     = "RemoveItem.jsp";
    
    /**
     * Entity text that encodeHTML writes in place of a double quote, a less-than sign and a
     * greater-than sign.
     */
    private static final String QUOTE           = "&quot;";
    private static final String LEFT_TAG        = "&lt;";
    private static final String RIGHT_TAG       = "&gt;";
    


	/**
	 * Returns whatever Util2 supplies, possibly null; a null is logged but still handed back, so
	 * callers must check it.
	 */
	public static Connection getConnection() {
		Connection con = Util2.getConnection();
		if (con == null) {
			String message = "Util.getConnection(): JDBC connection error.";
			Util.log(message);
		}
		return con;
	}
    public static void gotoPage(String url, 
                                String param, 
                                HttpServletRequest request, 
                                HttpServletResponse response) {
        String IP = request.getServerName();
        // lastIndexOf gives -1 when there is no slash, so adding one starts at index 0 and keeps
        // the whole string.
        String page = url.substring(url.lastIndexOf('/') + 1);
        String directory = getDirEnglish();
        String root = getJspRoot();
        
        // add port number
        String myPort = "";
        // Port 80 is the HTTP default and is left out; any other port, such as 8080, becomes
        // ":8080".
        if (request.getServerPort() != 80)
            myPort = new StringBuffer(":").append(Integer.toString(request.getServerPort())).toString();

        String newURL = new String(new StringBuffer("http://")
                                        .append(IP)
                                        .append(myPort)
                                        .append(root)
                                        .append(directory)
                                        .append("/")
                                        .append(page)
                                        .toString());  
        
        // The fixed parameter is always added: with no param it opens the query with "?",
        // otherwise it follows param after "&". param is inserted as given, so it must already be
        // in query-string form.
        if (param == null)
            newURL = new String(new StringBuffer(newURL)
                                    .append("?UnregisterCopy=NotForProductionUse")
                                    .toString());
        else
            newURL= new String(new StringBuffer(newURL)
                                    .append("?")
                                    .append(param)
                                    .append("&UnregisterCopy=NotForProductionUse")
                                    .toString());

        
        // Redirect errors are logged and swallowed, so the caller gets no signal that the response
        // was not redirected.
        try {
            response.sendRedirect(newURL);
        } catch (Exception e) { 
            String message = new StringBuffer("Util.gotoPage(): SendRedirect failed. ")
                                        .append(e.toString()).toString();
            Util.log(message);
        }        
        return;
    } 


    /**
     * When Util2 reports no SSL support this falls back to gotoPage, so that plain URL also
     * carries the extra parameter; otherwise it builds an https URL with no port and no extra
     * parameter.
     */
    public static void gotoSecurePage(String url, 
                                    String param, 
                                    HttpServletRequest request, 
                                    HttpServletResponse response) {
        if (getSSLSupport() == false)
            Util.gotoPage(url, param, request, response);
        else {
            String IP = request.getServerName();
            String page = url.substring(url.lastIndexOf('/') + 1);
            String directory = getDirEnglish();
            String root = getJspRoot();
            // No port is added, so the https URL uses the scheme's default port whatever port the
            // request arrived on.
            String newURL = new String(new StringBuffer("https://")
                                            .append(IP)
                                            .append(root)
                                            .append(directory)
                                            .append("/")
                                            .append(page)
                                            .toString());  
            
            if (param == null)
                newURL = new String(newURL);
            else
                newURL= new String(new StringBuffer(newURL)
                                        .append("?")
                                        .append(param)
                                        .toString());           
            try {
                response.sendRedirect(newURL);
            } catch (Exception e) { 
                String message = new StringBuffer("Util.gotoSecurePage(): SendRedirect failed. ")
                                            .append(e.toString()).toString();
                Util.log(message);
            } 
        }
        return;                     
    } 

    /**
     * Like gotoPage but under DIR_ADMIN and without the extra parameter; param, when present, is
     * the whole query string.
     */
    public static void gotoAdminPage(String url, 
                                    String param, 
                                    HttpServletRequest request, 
                                    HttpServletResponse response) {
        String IP = request.getServerName();
        String page = url.substring(url.lastIndexOf('/') + 1);
        String directory = getDirAdmin();
        String root = getJspRoot();
        
        // add port number
        String myPort = "";
        if (request.getServerPort() != 80)
            myPort = new StringBuffer(":").append(Integer.toString(request.getServerPort())).toString();
            
        String newURL = new String(new StringBuffer("http://")
                                        .append(IP)
                                        .append(myPort)
                                        .append(root)
                                        .append(directory)
                                        .append("/")
                                        .append(page)
                                        .toString());         
        
        if (param == null)
            newURL = new String(newURL);
        else
            newURL= new String(new StringBuffer(newURL)
                                    .append("?")
                                    .append(param)
                                    .toString());

        try {
            response.sendRedirect(newURL);
        } catch (Exception e) { 
            String message = new StringBuffer("Util.gotoAdminPage(): SendRedirect failed. ")
                                        .append(e.toString()).toString();
            Util.log(message); 
        } 
        return;
     } 
       
	/**
	 * Rejoins the input's lines with <BR> between them, dropping the line terminators; null or
	 * blank input returns null. Example: "a\nb" reads "a", then "b", and returns "a<BR>b".
	 */
	public static String addBR(String originalString) {
        // add <BR> to the end of string that has \n
        if ( isMissing( originalString) == true)
            return null;

        String multiLineString = null;
        try {
            // The same charset is used to encode and decode, so the text reaches the reader
            // unchanged before it is split into lines.
            ByteArrayInputStream input = new ByteArrayInputStream(originalString.getBytes("UTF-8"));
            BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            multiLineString = br.readLine();
            while (br.ready()) {
                    // Each later line is preceded by <BR>; the first line gets none.
                    multiLineString = new String(new StringBuffer(String.valueOf(multiLineString))
                                                        .append("<BR>")
                                                        .append(br.readLine())
                                                        .toString());
            }
            br.close();
        } catch (IOException e) {
            String message = new StringBuffer("Util.addBR(): addBR error.  ")
                                        .append(e.toString()).toString();
            Util.log(message); 
        }
        return multiLineString; 
	}

     /**
      * Escapes double quotes and angle brackets as entities but passes any <BR> tag, in any letter
      * case, through unchanged, so text from addBR keeps its breaks; null or blank input gives "".
      * It repeatedly finds the earliest special character in the unprocessed remainder, copies
      * text up to it, emits its replacement and continues after it. Example: a<b>"<br> becomes
      * a&lt;b&gt;&quot;<br>.
      */
     public static String encodeHTML( String sourceString) {
        if ( isMissing( sourceString) == true)
            return "";

        String encodedString = "";
        String moreString = new String( sourceString);
        int posQuote = moreString.indexOf( '"');
        int posLeftTag = moreString.indexOf( '<');        
        int posRightTag = moreString.indexOf( '>');
        int posFirst = -1;        
        // Keeps the smallest non-negative index of the three; -1 means none of the characters
        // remains.
        if ( posQuote >= 0 && ( posQuote < posFirst || posFirst < 0))
            posFirst = posQuote;
        if ( posLeftTag >= 0 && ( posLeftTag < posFirst || posFirst < 0))
            posFirst = posLeftTag;
        if ( posRightTag >= 0 && ( posRightTag < posFirst || posFirst < 0))
            posFirst = posRightTag;
        
        while (posFirst >= 0) {
            // look for <BR> and leave as is
            if ((moreString.length() >= (posFirst+4)) &&
                (moreString.substring( posFirst,posFirst+4).toUpperCase().equals( "<BR>"))) {
                // The text before the tag and the tag itself are copied untouched, and scanning
                // resumes after the four tag characters.
                encodedString = new String(new StringBuffer(encodedString)
                                                        .append(moreString.substring( 0, posFirst+4))
                                                        .toString());
                if (moreString.length() > posFirst + 4)
                    moreString = moreString.substring( posFirst+4);
                else
                    moreString = "";
            }
            else {
                // The three indexes point at different characters, so posFirst matches exactly one
                // of them and one branch runs.
                if (posFirst == posQuote) {
                    encodedString = new String(new StringBuffer(encodedString)
                                                        .append(moreString.substring(0, posFirst))
                                                        .append(Util.QUOTE)
                                                        .toString());                    
                }
                else if (posFirst == posLeftTag) {
                    encodedString = new String(new StringBuffer(encodedString)
                                                        .append(moreString.substring(0, posFirst))
                                                        .append(Util.LEFT_TAG)
                                                        .toString());
                }
                else if (posFirst == posRightTag) {
                    encodedString = new String(new StringBuffer(encodedString)
                                                        .append(moreString.substring(0, posFirst))
                                                        .append(Util.RIGHT_TAG)
                                                        .toString());
                }
                
                // Skips past the replaced character; an empty remainder makes the next search find
                // nothing and ends the loop.
                if ((moreString.length() > (posFirst + 1)))
                    moreString = moreString.substring( posFirst+1);
                else
                    moreString = "";
            }
            // Indexes are recomputed on the shortened remainder, since all earlier positions are
            // now out of date.
            posQuote = moreString.indexOf( '"');
            posLeftTag = moreString.indexOf( '<');        
            posRightTag = moreString.indexOf( '>');
            posFirst = -1;        
            if ( posQuote >= 0 && ( posQuote < posFirst || posFirst < 0))
                posFirst = posQuote;
            if ( posLeftTag >= 0 && ( posLeftTag < posFirst || posFirst < 0))
                posFirst = posLeftTag;
            if ( posRightTag >= 0 && ( posRightTag < posFirst || posFirst < 0))
                posFirst = posRightTag;             
        }        
        // Whatever follows the last special character is copied as it is.
        encodedString = new String(new StringBuffer(encodedString)
                                                .append(moreString)
                                                .toString());
                               
        return encodedString;
    }
    
	/**
	 * Left-pads the magnitude with zeros to desiredDigit digits, then restores a minus sign, which
	 * is not counted as a digit. Example: (-42, 5) counts 2 digits, adds 3 zeros to make 00042 and
	 * returns -00042. A desiredDigit at or below the digit count leaves the number unpadded, so
	 * (12345, 3) gives 12345.
	 */
	public static String padInteger(int intValue, int desiredDigit) {
	    int numDigit = 0;
	    int temp = intValue;
	    // The do-while counts at least one digit, so 0 is one digit long; division truncates
	    // toward zero, so a negative value counts the same digits as its magnitude.
	    do {
	        temp = temp/10;
	        numDigit = numDigit + 1;
	    } while (temp != 0);
	    
	    int diff = desiredDigit - numDigit;
	    // Drops the minus sign so that the zeros go between the sign and the digits.
	    String paddedInteger = Integer.toString(intValue).substring(intValue < 0 ? 1 : 0);
	    for (int i=0; i < diff; i++)
	        paddedInteger = new String(new StringBuffer("0").append(paddedInteger).toString());
	    if (intValue < 0)
	        paddedInteger = new String(new StringBuffer("-").append(paddedInteger).toString());
	    return paddedInteger;
	}    
	
    /**
     * True for null or for text that trim reduces to nothing, such as spaces, tabs or line breaks
     * only.
     */
    public static boolean isMissing(String string) {
            boolean isMissing = false;
            if (string == null)
                    isMissing = true;
            else if (string.trim().length() == 0)
                    isMissing = true;
            return isMissing;
    }
    
    /**
     * Appends one line, made of the current date's text, a colon and the message, to the log file;
     * the file is opened in append mode and closed again on each call.
     */
    public static void log(String message) {
        Date date = new Date(System.currentTimeMillis());
        String logEntry = new String(new StringBuffer( date.toString())
                                        .append(":  ")
                                        .append(message)
                                        .toString());
                                            
        // String.valueOf turns a null root into the text "null" in the path instead of throwing
        // here.
        String logFile = new StringBuffer(String.valueOf(getPhysicalRoot()))
                                .append("/")
                                .append(getLogFile())
                                .toString();
        try {
            FileOutputStream fos = new FileOutputStream(logFile, true);
            // With autoflush on, println pushes the entry into the file stream before fos is
            // closed.
            PrintWriter ps = new PrintWriter(fos,true);
            ps.println(logEntry);
            fos.close();
        }
        catch (Exception e) {            
            System.out.println(new StringBuffer("Error in writing to log file:  ")
                                      .append(e.toString())
                                      .toString());
        }
    }
    
    private static String getDirAdmin() {
        return Util.DIR_ADMIN;
    }

    private static String getLogFile() {
        return Util.LOG_FILE;
    }

    public static String getDirEnglish() {
        return Util.DIR_ENGLISH;
    }
    
    public static String getDirImage() {
        return Util.DIR_IMAGE;
    }
    
    public static String getDirTemp() {
        return Util.DIR_TEMP;
    }
    
    /**
     * These delegate to Util2 on every call; the redirect methods and log build their paths and
     * choices from these values.
     */
    public static String getPhysicalRoot() {
        return Util2.getPhysicalRoot();
    }

    public static String getJspRoot() {
        return Util2.getJspRoot();
    }

    public static String getServletRoot() {
        return Util2.getServletRoot();
    }
    
    public static boolean getRollBackSupport() {
        return Util2.getRollBackSupport();
    }

    public static boolean getSSLSupport() {
        return Util2.getSSLSupport();
    }
    
    /**
     * Page-name getters return the constants above unchanged.
     */
    public static String getMemberPage() {
        return Util.MEMBER_PAGE;
    }
    
    public static String getForumPage() {
        return Util.FORUM_PAGE;
    }
    
    public static String getProductPage() {
        return Util.PRODUCT_PAGE;
    }

    public static String getCartPage() {
        return Util.CART_PAGE;
    }

    public static String getAdminPage() {
        return Util.ADMIN_PAGE;
    }

    public static String getAddCatPage() {
        return Util.ADD_CAT_PAGE;
    }

    public static String getEditCatPage() {
        return Util.EDIT_CAT_PAGE;
    }

    public static String getRemoveCatPage() {
        return Util.REMOVE_CAT_PAGE;
    }

    public static String getAddItemPage() {
        return Util.ADD_ITEM_PAGE;
    }

    public static String getEditItemPage() {
        return Util.EDIT_ITEM_PAGE;
    }

    public static String getRemoveItemPage() {
        return Util.REMOVE_ITEM_PAGE;
    }

}
