/*
 * Holds one stiri row as public strings that StiriDAO fills by column position and inserts. The
 * constructor takes seven values in the insert's column order and leaves _id empty, and
 * createEmpty makes every string empty.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class Stire {
    public String _id = "";
    public String id = "";
    public String title = "";
    public String content_src = "";
    public String url = "";
    public String img = "";
    public String rdate = "";
    public String rtime = "";

    public Stire(String id, String title, String content_src, String url, String img, String rdate, String rtime) {
        this.id = id;
        this.title = title;
        this.content_src = content_src;
        this.url = url;
        this.img = img;
        this.rdate = rdate;
        this.rtime = rtime;

    }

    public static Stire createEmpty() {
        return new Stire("", "", "", "", "", "", "");
    }


}
