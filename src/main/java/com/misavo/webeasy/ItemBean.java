/*
 * Loads catalogue items by joining ITEM with ITEM_DESCRIPTION, keeping only the description rows
 * in one requested language. refreshList fills the shared item_list with the items of one
 * category, sorted by translated name. getListSize and getItemAt then read from that list, so
 * refreshList must run first, and each new call replaces the earlier contents. getItem runs its
 * own single-row query and returns an Item without touching the list. Every query opens a
 * connection from Util.getConnection and closes it before returning, and errors are logged rather
 * than thrown.
 */
package com.misavo.webeasy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

//----------------------------------------------------------------------------//
// Objectives: 
//      Wraper bean for ITEM/ITEM_DESCRIPTION table.
//----------------------------------------------------------------------------//

public class ItemBean {

    //------------------------------------------------------------------------//
    // Wraper class for Item
    // Objectives:
    //      1. To return items in the corresponding language.
    //------------------------------------------------------------------------//

    public class Item {
        /**
         * Stays 0 in the Item that getItem returns when no row matches, because the no-argument
         * constructor leaves it unset.
         */
        int item_id;
        int cat_id;
        /**
         * Keeps this default of 1 only when the no-argument constructor is used, which is the
         * fallback object getItem returns.
         */
        int lang = 1;           // item decription language
        String item_name = "";
        String item_des = "";
        String item_image1 = "";
        String item_image2 = "";
        String item_template = "";
        double item_price;

        public Item() {
        }

        /**
         * Copies the columns read by refreshList and getItem. A null string argument leaves that
         * field at its empty-string default, so the fields set here stay non-null. For example, a
         * NULL ITEM_IMAGE2 column gives getItemImage2() an empty string.
         */
        public Item(int id, int cat,
                    int language, String name, String des,
                    String image1, String image2, String template,
                    double price) {
            item_id = id;
            cat_id = cat;
            lang = language;
            item_price = price;

            if (name != null)
                item_name = name;

            if (des != null)
                item_des = des;

            if (image1 != null)
                item_image1 = image1;

            if (image2 != null)
                item_image2 = image2;

            if (template != null)
                item_template = template;
        } 

        public int getItemID() {
            return item_id;
        }

        public int getCatID() {
            return cat_id;
        }

        public int getLanguage() {
            return lang;
        }

        public String getItemName() {
            // Returns a new String with the same characters, so callers receive a distinct object
            // rather than the field's own reference.
            return new String(item_name);
        }

        public String getItemDes() {
            return new String(item_des);
        }

        public String getItemImage1() {
            return new String(item_image1);
        }

        public String getItemImage2() {
            return new String(item_image2);
        }

        public String getItemTemplate() {
            return new String(item_template);
        }

        public double getItemPrice() {
            return item_price;
        }
    }

    //------------------------------------------------------------------------//
    // ItemBean class implementation starts here
    //------------------------------------------------------------------------//

    // Represent a list of Item
    Vector item_list;

    // Constructor
    public ItemBean() {
        // The list starts empty, so getListSize returns 0 until refreshList has loaded rows.
        item_list = new Vector();
    }

    // Destructor
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // Refresh item_list in the given language
    public void refreshList(int catID, int language) {
        // free old list
        item_list.removeAllElements();

        // setup database connection
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet result = null;

        // The list was already cleared above. If anything here throws, callers see an empty list,
        // or a partial one if the failure comes partway through the loop.
        try {
            con = Util.getConnection();
            // Inner join, so an item is listed only if it has a description row in the requested
            // language. ITEM_DES is not selected, so list entries carry an empty description.
            stmt = con.prepareStatement
                (new String("SELECT A.ITEM_ID, A.ITEM_IMAGE1, A.ITEM_IMAGE2, "
                            + "A.ITEM_TEMPLATE, A.ITEM_PRICE, B.ITEM_NAME "
                            + "FROM ITEM A, ITEM_DESCRIPTION B "
                            + "WHERE A.CAT_ID = ? "
                            + "AND A.ITEM_ID = B.ITEM_ID "
                            + "AND B.LANGUAGE = ? "
                            + "ORDER BY B.ITEM_NAME"));
            // Parameter 1 fills the CAT_ID placeholder and parameter 2 fills the LANGUAGE
            // placeholder, in the order they appear in the SQL.
            stmt.setInt(1, catID);
            stmt.setInt(2, language);
            result = stmt.executeQuery();

            while (result.next()) {
                int itemID = result.getInt("ITEM_ID");
                String image1 = result.getString("ITEM_IMAGE1");
                String image2 = result.getString("ITEM_IMAGE2");
                String template = result.getString("ITEM_TEMPLATE");
                double price = result.getDouble("ITEM_PRICE");
                String name = result.getString("ITEM_NAME");

                // Category and language come from the arguments rather than the row, since the
                // WHERE clause already fixes both.
                Item item = new Item(itemID, catID, language, name, "",
                                     image1, image2, template, price);
                item_list.addElement(item);
            }
        }
        catch (Exception e) {
            // The exception is logged and dropped, so a caller cannot tell a failed query from a
            // category with no items.
            Util.log(new StringBuffer("ItemBean.refreshList(): JDBC query error. ").
                     append(e.toString()).toString());
        }
        finally {
            // Closes resources in reverse order of opening, each in its own try, so a failure
            // closing the result set or statement still lets the connection close.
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

        return;
    }

    // Returns total # of items
    public int getListSize() {
        return item_list.size();
    }

    // Returns the item with given index
    public Item getItemAt(int index) {
        // Checks the index against the current list. With 3 items, indexes 0 to 2 return an Item,
        // while 3 or -1 is logged and yields null, so callers must check for null.
        if ((index >= 0) && (index < item_list.size()))
            return (Item) item_list.elementAt(index);

        Util.log(new StringBuffer("ItemBean.getItemAt(): ItemList index out of ").
                 append("range. Index=").
                 append(Integer.toString(index)).toString());
        return null;
    }

    // Returns the item matching item_id.
    public Item getItem(int id, int language) {
        // Fallback returned when no row matches or the query fails: id 0, category 0, language 1,
        // price 0 and empty strings, whatever id and language were requested.
        Item item = new Item();
        
        // select the item for given id from DB
        // setup database connection
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet result = null;

        try {
            con = Util.getConnection();
            // Unlike refreshList, this query also reads ITEM_DES. If the item has no description
            // row in the requested language, the join returns nothing and the fallback Item comes
            // back.
            stmt = con.prepareStatement
                (new String("SELECT A.CAT_ID, A.ITEM_IMAGE1, "
                            + "A.ITEM_IMAGE2, A.ITEM_TEMPLATE, A.ITEM_PRICE, "
                            + "B.ITEM_NAME, B.ITEM_DES "
                            + "FROM ITEM A, ITEM_DESCRIPTION B "
                            + "WHERE A.ITEM_ID = ? "
                            + "AND A.ITEM_ID = B.ITEM_ID "
                            + "AND B.LANGUAGE = ?"));
            stmt.setInt(1, id);
            stmt.setInt(2, language);
            result = stmt.executeQuery();

            // Only the first row is read, and the item id is taken from the argument, not from the
            // row.
            if (result.next()) {
                int catID = result.getInt("CAT_ID");
                String image1 = result.getString("ITEM_IMAGE1");
                String image2 = result.getString("ITEM_IMAGE2");
                String template = result.getString("ITEM_TEMPLATE");
                double price = result.getDouble("ITEM_PRICE");
                String name = result.getString("ITEM_NAME");
                String des = result.getString("ITEM_DES");

                item = new Item(id, catID, language, name, des, image1,
                                image2, template, price);
            }
        }
        catch (Exception e) {
            Util.log(new StringBuffer("ItemBean.getItem(): JDBC query error. ").
                     append(e.toString()).toString());
        }
        finally {
            // Uses the same close order as refreshList: result set, then statement, then
            // connection, each failure ignored on its own.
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

        return item;
    }
}
