/*
 * Drives the category and item admin servlets with multipart and plain form posts, then checks the
 * results through CategoryBean, ItemBean, SearchBean, direct SQL and the image directory. Each
 * test starts from the emptied tables and fresh session that ServletTestBase prepares, and the
 * assertions expect IDs to start at 1 in every test. The expected image names join a c or i
 * prefix, the record ID and a slot letter (A for the first image, B for the second) to the
 * upload's extension.
 */
package com.misavo.webeasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CatalogTest extends ServletTestBase {
    /**
     * Every admin redirect goes to a page under this base named after the action, with ReturnCode
     * OK or FAILED.
     */
    static final String ADMIN = "http://localhost:8080/Admin/";
    /**
     * An item description upload; the item test expects only its body element to be stored.
     */
    static final String HTML = "<html><head><title>x</title></head><body><p>Steel rake</p></body></html>";

    private String category(String... fields) throws Exception {
        return post(new CategoryAdminServlet(), multipart(fields));
    }

    /**
     * Fields are name/value pairs and files are name/filename/content triples, as multipart()
     * takes them.
     */
    private String item(String[] fields, String... files) throws Exception {
        return post(new ItemAdminServlet(), multipart(fields, files));
    }

    @Test
    public void categoryIsAddedEditedAndRemoved() throws Exception {
        // The first category is posted with an image, so both the stored name c1A.png and the
        // file's bytes can be checked.
        String url = post(new CategoryAdminServlet(), multipart(
            new String[] {"Action", "ADD", "ParentID", "0", "CatName", "Garden", "CatDes", "Tools and seeds"},
            "CatImage1", "photo.png", "PNGDATA"));
        assertEquals(ADMIN + "AddCategory.jsp?ReturnCode=OK", url);
        CategoryBean.Category cat = new CategoryBean().getCategory(1, 1);
        assertEquals("Garden", cat.getCatName());
        assertEquals("Tools and seeds", cat.getCatDes());
        // With no LeafCat field the category is expected to get template CAT_DES and leaf flag N;
        // the next add sends LeafCat on and expects Y with CAT_LIST.
        assertEquals("CAT_DES", cat.getCatTemplate());
        assertEquals("N", cat.getLeafCat());
        assertEquals("c1A.png", cat.getCatImage1());
        assertEquals("PNGDATA", new String(Files.readAllBytes(image("c1A.png").toPath())));

        assertEquals(ADMIN + "AddCategory.jsp?ReturnCode=OK",
                     category("Action", "ADD", "ParentID", "1", "CatName", "Rakes", "LeafCat", "on"));
        CategoryBean bean = new CategoryBean();
        // Only the subcategory added under category 1 is expected back, so the list holds one row.
        bean.refreshList(1, 1);
        assertEquals(1, bean.getListSize());
        assertEquals("Y", bean.getCategoryAt(0).getLeafCat());
        assertEquals("CAT_LIST", bean.getCategoryAt(0).getCatTemplate());

        // an edit without a new image keeps the old one
        assertEquals(ADMIN + "EditCategory.jsp?ReturnCode=OK",
                     category("Action", "EDIT", "CatID", "1", "CatName", "Garden & yard", "CatDes", "Thé vert"));
        // The ampersand and accented text must survive multipart parsing; the base encodes the
        // body as ISO-8859-1, so é travels as a single byte.
        cat = new CategoryBean().getCategory(1, 1);
        assertEquals("Garden & yard", cat.getCatName());
        assertEquals("Thé vert", cat.getCatDes());
        assertEquals("c1A.png", cat.getCatImage1());
        assertTrue(image("c1A.png").exists());

        // NilImage1 set to on clears the first image: the column becomes an empty string and the
        // file is deleted.
        assertEquals(ADMIN + "EditCategory.jsp?ReturnCode=OK",
                     category("Action", "EDIT", "CatID", "1", "CatName", "Garden", "NilImage1", "on"));
        assertEquals("", new CategoryBean().getCategory(1, 1).getCatImage1());
        assertFalse(image("c1A.png").exists());

        // The item goes into category 2 so that removing that category below must also take its
        // item rows and its image file.
        assertEquals(ADMIN + "AddItem.jsp?ReturnCode=OK", item(
            new String[] {"Action", "ADD", "CatID", "2", "ItemName", "Rake", "ItemPrice", "12.5"},
            "ItemImage1", "rake.gif", "GIF"));
        assertTrue(image("i1A.gif").exists());

        assertEquals(ADMIN + "RemoveCategory.jsp?ReturnCode=OK",
                     post(new CategoryAdminServlet(), request("Action", "REMOVE", "CatID", "2")));
        assertNull(query("SELECT CAT_ID FROM CATEGORY WHERE CAT_ID = 2"));
        assertNull(query("SELECT CAT_ID FROM CATEGORY_DESCRIPTION WHERE CAT_ID = 2"));
        assertNull(query("SELECT ITEM_ID FROM ITEM"));
        assertNull(query("SELECT ITEM_ID FROM ITEM_DESCRIPTION"));
        assertFalse(image("i1A.gif").exists());
        assertEquals("1", query("SELECT CAT_ID FROM CATEGORY"));
    }

    @Test
    public void categoryFormErrorsFail() throws Exception {
        // A name of one space, a non-numeric ParentID, a non-numeric CatID and a post with no
        // Action all fail, the last redirecting to index.html, and no category row is written.
        assertEquals(ADMIN + "AddCategory.jsp?ReturnCode=FAILED",
                     category("Action", "ADD", "ParentID", "0", "CatName", " "));
        assertEquals(ADMIN + "AddCategory.jsp?ReturnCode=FAILED",
                     category("Action", "ADD", "ParentID", "top", "CatName", "Garden"));
        assertEquals(ADMIN + "RemoveCategory.jsp?ReturnCode=FAILED",
                     post(new CategoryAdminServlet(), request("Action", "REMOVE", "CatID", "x")));
        assertEquals(ADMIN + "index.html?ReturnCode=FAILED", post(new CategoryAdminServlet(), request()));
        assertNull(query("SELECT CAT_ID FROM CATEGORY"));
    }

    @Test
    public void itemIsAddedEditedAndRemoved() throws Exception {
        category("Action", "ADD", "ParentID", "0", "CatName", "Rakes", "LeafCat", "on");
        // The HTML file and the first image are sent together; the description is expected to hold
        // just the body element, and the upload must not remain in the temp directory.
        assertEquals(ADMIN + "AddItem.jsp?ReturnCode=OK", item(
            new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake", "ItemPrice", "12.5"},
            "ItemHTML", "rake.html", HTML, "ItemImage1", "rake.gif", "GIF1"));
        ItemBean.Item item = new ItemBean().getItem(1, 1);
        assertEquals("Rake", item.getItemName());
        assertEquals(12.5, item.getItemPrice(), 0.001);
        assertEquals("<body><p>Steel rake</p></body>", item.getItemDes());
        assertEquals("i1A.gif", item.getItemImage1());
        assertEquals("", item.getItemImage2());
        assertTrue(image("i1A.gif").exists());
        assertFalse(new File(Util.getPhysicalRoot() + Util.getDirTemp() + "/rake.html").exists());

        // no new files: the description and image stay
        update("UPDATE ITEM_DESCRIPTION SET ITEM_DES = ? WHERE ITEM_ID = 1", "<body><p>Acier trempé</p></body>");
        // Sending only a second image fills slot B as i1B.jpg while i1A.gif stays in slot A.
        assertEquals(ADMIN + "EditItem.jsp?ReturnCode=OK", item(
            new String[] {"Action", "EDIT", "ItemID", "1", "ItemName", "Big rake", "ItemPrice", "15"},
            "ItemImage2", "back.jpg", "JPG"));
        item = new ItemBean().getItem(1, 1);
        assertEquals("Big rake", item.getItemName());
        assertEquals("<body><p>Acier trempé</p></body>", item.getItemDes());
        assertEquals("i1A.gif", item.getItemImage1());
        assertEquals("i1B.jpg", item.getItemImage2());

        // NilImage1 and NilHTML clear the image and the description; the description is expected
        // to become a single space rather than an empty string.
        assertEquals(ADMIN + "EditItem.jsp?ReturnCode=OK", item(new String[] {
            "Action", "EDIT", "ItemID", "1", "ItemName", "Big rake", "NilImage1", "on", "NilHTML", "on"}));
        item = new ItemBean().getItem(1, 1);
        assertEquals("", item.getItemImage1());
        assertEquals(" ", item.getItemDes());
        assertFalse(image("i1A.gif").exists());

        ItemBean bean = new ItemBean();
        bean.refreshList(1, 1);
        assertEquals(1, bean.getListSize());

        // Removing the item deletes both of its rows and its remaining image file, i1B.jpg.
        assertEquals(ADMIN + "RemoveItem.jsp?ReturnCode=OK",
                     post(new ItemAdminServlet(), request("Action", "REMOVE", "ItemID", "1")));
        assertNull(query("SELECT ITEM_ID FROM ITEM"));
        assertNull(query("SELECT ITEM_ID FROM ITEM_DESCRIPTION"));
        assertFalse(image("i1B.jpg").exists());
    }

    @Test
    public void uploadedImagesKeepOnlyAnImageExtension() throws Exception {
        post(new CategoryAdminServlet(), multipart(
            new String[] {"Action", "ADD", "ParentID", "0", "CatName", "Rakes", "LeafCat", "on"}, "CatImage1", "photo.jsp", "PNG"));
        assertEquals("c1A.", new CategoryBean().getCategory(1, 1).getCatImage1());
        item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake"}, "ItemImage2", "rake.JSP", "GIF");
        assertEquals("i1B.", new ItemBean().getItem(1, 1).getItemImage2());
        assertTrue(image("i1B.").exists());
    }

    @Test
    public void catalogueAdminWorksWithoutRollBackSupport() throws Exception {
        setRollBackSupport(false);
        assertEquals(ADMIN + "AddCategory.jsp?ReturnCode=OK", category("Action", "ADD", "ParentID", "0", "CatName", "Rakes"));
        assertEquals(ADMIN + "EditCategory.jsp?ReturnCode=OK", category("Action", "EDIT", "CatID", "1", "CatName", "Tools"));
        assertEquals(ADMIN + "AddItem.jsp?ReturnCode=OK", item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake"}));
        assertEquals(ADMIN + "AddItem.jsp?ReturnCode=OK", item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Hoe"}));
        assertEquals(ADMIN + "EditItem.jsp?ReturnCode=OK", item(new String[] {"Action", "EDIT", "ItemID", "1", "ItemName", "Big rake"}));
        assertEquals(ADMIN + "RemoveItem.jsp?ReturnCode=OK", post(new ItemAdminServlet(), request("Action", "REMOVE", "ItemID", "1")));
        assertEquals(ADMIN + "RemoveCategory.jsp?ReturnCode=OK", post(new CategoryAdminServlet(), request("Action", "REMOVE", "CatID", "1")));
        assertNull(query("SELECT ITEM_ID FROM ITEM_DESCRIPTION"));
        assertNull(query("SELECT CAT_ID FROM CATEGORY"));
    }

    @Test
    public void itemFormErrorsFail() throws Exception {
        // An empty name, a non-numeric price, an HTML file without a body element and a REMOVE
        // without ItemID all fail, and no item row is written.
        String failed = ADMIN + "AddItem.jsp?ReturnCode=FAILED";
        assertEquals(failed, item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", ""}));
        assertEquals(failed, item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake", "ItemPrice", "cheap"}));
        assertEquals(failed, item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake"},
                                  "ItemHTML", "rake.html", "<html>no body</html>"));
        assertEquals(ADMIN + "RemoveItem.jsp?ReturnCode=FAILED",
                     post(new ItemAdminServlet(), request("Action", "REMOVE")));
        assertNull(query("SELECT ITEM_ID FROM ITEM"));
    }

    @Test
    public void searchFindsCategoriesAndItems() throws Exception {
        // Two leaf categories are set up, one item with the HTML description and one with none, so
        // the searches can hit names and descriptions.
        category("Action", "ADD", "ParentID", "0", "CatName", "Garden", "CatDes", "Outdoor things", "LeafCat", "on");
        category("Action", "ADD", "ParentID", "0", "CatName", "Kitchen", "LeafCat", "on");
        item(new String[] {"Action", "ADD", "CatID", "1", "ItemName", "Rake", "ItemPrice", "9"},
             "ItemHTML", "rake.html", HTML);
        item(new String[] {"Action", "ADD", "CatID", "2", "ItemName", "Pan", "ItemPrice", "20"});

        SearchBean search = new SearchBean();
        // Outdoor matches only the Garden category description, and a category hit carries item ID
        // 0.
        search.refreshList("Outdoor", 1, 10);
        assertEquals(1, search.getListSize());
        assertEquals(1, search.getResultAt(0).getCatID());
        assertEquals(0, search.getResultAt(0).getItemID());

        // Each word is matched on its own: Pan by item name and Steel through the Rake
        // description, giving two hits with Pan first.
        search.refreshList("Steel Pan", 1, 10);
        assertEquals(2, search.getListSize());
        assertEquals("Pan", search.getResultAt(0).getItemName());
        assertEquals("Kitchen", search.getResultAt(0).getCatName());
        assertEquals("Rake", search.getResultAt(1).getItemName());
        assertEquals("Garden", search.getResultAt(1).getCatName());

        // The last argument caps the page, so a single result comes back.
        search.refreshList("Garden Rake", 1, 1);
        assertEquals(1, search.getListSize());
        // Quote marks in the search text still give a working query that finds the Kitchen hit.
        search.refreshList("'Kitchen'", 1, 10);
        assertEquals("Kitchen", search.getResultAt(0).getCatName());
    }
}
