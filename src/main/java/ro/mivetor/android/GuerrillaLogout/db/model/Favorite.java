/*
 * Holds artist, song, rdate and rtime as public strings. The constructor leaves _id empty, and
 * createEmpty sets every field to an empty string.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class Favorite {
    public String _id = "";
    public String artist = "";
    public String song = "";
    public String rdate = "";
    public String rtime = "";

    public Favorite(String artist, String song, String rdate, String rtime) {
        this.song = song;
        this.artist = artist;
        this.rdate = rdate;
        this.rtime = rtime;

    }

    public static Favorite createEmpty() {
        return new Favorite("", "", "", "");
    }


}
