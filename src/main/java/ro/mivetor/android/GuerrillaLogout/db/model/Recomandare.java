/*
 * Holds one recomandari row as public strings that RecomandariDAO reads and writes column by
 * column. The constructor takes the eleven values in the order of that DAO's insert column list
 * and leaves _id empty. createEmpty gives an all-empty instance, ready to be filled field by
 * field.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class Recomandare {
    public String _id = "";
    public String id = "";
    public String title = "";
    public String content_src = "";
    public String url = "";
    public String img = "";
    public String description = "";
    public String info = "";
    /**
     * RecomandariDAO sorts by etdate when it is non-empty, and by efdate otherwise.
     */
    public String efdate = "";
    public String etdate = "";
    public String rdate = "";
    public String rtime = "";

    public Recomandare(String id, String title, String content_src, String url, String img,
                       String description, String info, String efdate, String etdate, String rdate, String rtime) {
        this.id = id;
        this.title = title;
        this.content_src = content_src;
        this.url = url;
        this.img = img;
        this.description = description;
        this.info = info;

        this.efdate = efdate;
        this.etdate = etdate;

        this.rdate = rdate;
        this.rtime = rtime;

    }

    public static Recomandare createEmpty() {
        return new Recomandare("", "", "", "", "", "", "", "", "", "", "");
    }


}
