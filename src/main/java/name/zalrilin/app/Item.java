/*
 * Holds the data for one list row: a type code that picks its layout, up to three text lines, a
 * date, and either a drawable icon or an image URL. Ids are stored as text and decide equality,
 * and the checked and read flags are row state that the adapter reads and writes.
 */
package name.zalrilin.app;

public class Item implements Cloneable {
    
    /**
     * Type codes 0 to 9, used by ItemAdapter both as view types and to choose a row layout.
     */
    static int PROFILE = 0, UPDATE_SMALL = 1, UPDATE_BIG = 2, SEPARATOR = 3, MESSAGE = 4, SEARCH = 5, CONTACT = 6, CONTACT_MESSAGE = 7, NO = 8,ONLINE_USER = 9;
    
    public String iconUrl = null;
    public String date = null;
    public int type;
    public String secondLine;
    public String thirdLine;
    public String firstLine;
    /**
     * Drawable resource shown when iconUrl is null; it is 0 when a constructor does not set it.
     */
    public int icon;
    private String id;
 
    /**
     * For message, contact-message and online-user rows this mirrors the row checkbox; for search
     * rows it marks a view request that succeeded.
     */
    private boolean checked;
    private boolean messageRead;

    public Item(int _type, int _icon, String _firstLine) {
        type = _type;
        icon = _icon;
        firstLine = _firstLine;
    }
    
    public Item(int _type, int _icon, String _firstLine, String _secondLine, String _thirdLine, String _date) {
        type = _type;
        icon = _icon;
        firstLine = _firstLine;
        secondLine = _secondLine;
        thirdLine = _thirdLine;
        date = _date;
    }
    
    public Item(int _type, String _firstLine) {
        type = _type;
        firstLine = _firstLine;
    }
    
    public Item(int _type, String _iconUrl, String _firstLine) {
        type = _type;
        iconUrl = _iconUrl;
        firstLine = _firstLine;
    }
    
    /**
     * Constructors without a type leave it at 0, the PROFILE code.
     */
    public Item(int _icon, String _firstLine, String _secondLine, String _thirdLine, String _date) {
        icon = _icon;
        firstLine = _firstLine;
        secondLine = _secondLine;
        thirdLine = _thirdLine;
        date = _date;
    }
    
    public Item(int _type, String _iconUrl, String _firstLine, String _secondLine, String _thirdLine, String _date) {
        type = _type;
        iconUrl = _iconUrl;
        firstLine = _firstLine;
        secondLine = _secondLine;
        thirdLine = _thirdLine;
        date = _date;
    }
    
    /**
     * A lone string makes a section separator row.
     */
    public Item(String _firstLine) {
        type = SEPARATOR;
        firstLine = _firstLine;
    }
    
    public Item(String _iconUrl,String _firstLine, String _secondLine, String _thirdLine, String _date) {
        iconUrl = _iconUrl;
        firstLine = _firstLine;
        secondLine = _secondLine;
        thirdLine = _thirdLine;
        date = _date;
    }
    
    public void setID(int _id) {
        // Stored as decimal text, so setID(5) and setID("5") give equal items.
        id =  String.valueOf(_id);
    }
    
    public void setID(String _id) {
        id =  _id;
    }
    
    public String getID() {
        return id;
    }
    public void setChecked(boolean _checked){
        checked =  _checked;
    }
    public boolean isChecked(){
        return checked;
    }
    public void setMessageRead(boolean _checked){
        messageRead =  _checked;
    }
    public boolean isMessageRead(){
        return messageRead;
    }
    
    /**
     * Items are equal only by id, and an item without an id equals only itself.
     * Passing a non-Item throws ClassCastException.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        else if (o == null)
            return false;
        else if (this.getID() == null)
            return false;
        else if (((Item) o).getID() == null)
            return false;
        else
            return this.getID().equals(((Item) o).getID());
    }
    
    /**
     * A constant keeps the hash consistent with id-based equals, since any two equal items give
     * the same value.
     */
    public int hashCode() {
        return 0;
    }
    public String getFirstLine() {
        return firstLine;
    }
    public void setType(int _type) {
        type = _type;
    }
    public int getType() {
        return type;
    }
    /**
     * Object.clone gives a shallow copy, so the new item shares the same string instances.
     */
    public Object clone() throws CloneNotSupportedException{
        return (Item) super.clone();
    }

}
