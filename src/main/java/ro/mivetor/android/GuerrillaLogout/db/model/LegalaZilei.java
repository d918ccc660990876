/*
 * Holds url, description, id, src, title and pubdate as public strings. The constructor takes them
 * in the declared order and leaves _id empty. createEmpty returns an instance with every string
 * empty.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class LegalaZilei {
    public String _id = "";
    public String url = "";
    public String description = "";
    public String id = "";
    public String src = "";
    public String title = "";
    public String pubdate = "";

    public LegalaZilei(String url, String description, String id, String src, String title, String pubdate) {
        this.url = url;
        this.description = description;
        this.id = id;
        this.src = src;
        this.title = title;
        this.pubdate = pubdate;
    }

    public static LegalaZilei createEmpty() {
        return new LegalaZilei("", "", "", "", "", "");
    }


}
