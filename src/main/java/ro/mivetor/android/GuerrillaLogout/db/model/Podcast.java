/*
 * Holds one podcast row as public strings that PodcastDAO fills by position and inserts. The
 * constructor leaves _id empty.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class Podcast {
    public String _id = "";
    public String id = "";
    public String title = "";
    public String url = "";
    public String edate = "";

    public Podcast(String id, String title, String url, String edate) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.edate = edate;

    }

    public static Podcast createEmpty() {
        return new Podcast("", "", "", "");
    }


}
