/*
 * Holds artist, song, rdate and rtime as public strings, plus an asSection flag set through
 * setAsSection. The constructor leaves _id empty and asSection false, and createEmpty makes every
 * string empty.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class Playlist {
    public String _id = "";
    public String artist = "";
    public String song = "";
    public String rdate = "";
    public String rtime = "";
    public boolean asSection = false;

    public Playlist(String artist, String song, String rdate, String rtime) {
        this.song = song;
        this.artist = artist;
        this.rdate = rdate;
        this.rtime = rtime;

    }

    public void setAsSection(boolean v) {
        this.asSection = v;
    }

    public static Playlist createEmpty() {
        return new Playlist("", "", "", "");
    }


}
