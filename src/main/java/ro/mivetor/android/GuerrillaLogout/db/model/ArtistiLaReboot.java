/*
 * Holds an artist entry's artist, song, titles, date, links, id_week and description as public
 * strings that default to empty. The constructor fills all of them except _id and asSection;
 * setAsSection changes the flag later. createEmpty gives an instance with every string empty.
 */
package ro.mivetor.android.GuerrillaLogout.db.model;

public class ArtistiLaReboot {
    public String _id = "";
    public String artist = "";
    public String song = "";
    public String fulltitle = "";
    public String sdate = "";
    public String video_url = "";
    public String info_url = "";
    public String id_week = "";
    public boolean asSection = false;
    public String description = "";

    public ArtistiLaReboot(String artist, String song, String fulltitle, String sdate, String video_url, String info_url, String id_week, String description) {
        this.song = song;
        this.artist = artist;
        this.fulltitle = fulltitle;
        this.sdate = sdate;
        this.video_url = video_url;
        this.info_url = info_url;
        this.id_week = id_week;
        this.description = description;
    }

    public void setAsSection(boolean v) {
        this.asSection = v;
    }

    public static ArtistiLaReboot createEmpty() {
        return new ArtistiLaReboot("", "", "", "", "", "", "", "");
    }


}
