package ro.mivetor.android.GuerrillaLogout.config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's constants: drawer sections, API addresses, key-value keys, and date helpers.
 */
public class AppData {

    /**
     * Section titles, in the order of MainActivity's switch (section 1 is index 0).
     */
    public static class Menu {
        public static final String GuerrillaLogout = "GUERRILLA LOGOUT";
        public static final String Playlist = "PLAYLIST";
        public static final String ArtistiLaReboot = "ARTISTI LA REBOOT";
        public static final String LegalaZilei = "LEGALA ZILEI";
        public static final String Recomandari = "RECOMANDARI";
        public static final String StiriNoutati = "STIRI SI NOUTATI";
        public static final String Podcast = "PODCAST";
        public static final String Despre = "DESPRE";
        public static final String Favorite = "FAVORITE";
        public static final String Facebook = "FACEBOOK";
        public static final String Contact = "CONTACT";
        public static final String Setari = "SETARI";

        public static final String[] titles = {GuerrillaLogout, Playlist, ArtistiLaReboot, LegalaZilei,
                Recomandari, StiriNoutati, Podcast, Despre, Favorite, Facebook, Contact, Setari};

        /**
         * Title of a 1-based section number; any other number is Home, as in MainActivity.
         */
        public static String getTitle(int number) {
            return number >= 1 && number <= titles.length ? titles[number - 1] : GuerrillaLogout;
        }
    }

    public static class CONSTANTS {
        public static class UI {
            public static final int NOTIFICATION_ID_HomePlayer = 1;

            public static class Player {
                /**
                 * The metadata key under which AACPlayer reports the stream's title.
                 */
                public static final String MetadataStreamTitle = "StreamTitle";
            }
        }

        public static class API {
            /**
             * Base address of the web API; the system property guerrillalogout.api points it
             * elsewhere, e.g. at the local backend replacement in stubs/backend.
             */
            public static final String BASE = System.getProperty("guerrillalogout.api", "http://127.0.0.1:8080");

            public static class LINKS {
                public static final String Playlist = BASE + "/playlist";
                public static final String ArtistiLaReboot = BASE + "/alr";
                public static final String ArtistiLaRebootRoday = BASE + "/alr/today";
                public static final String ArtistiLaRebootComment = BASE + "/alr/comment";
                public static final String LegalaZilei = BASE + "/legalazilei";
                public static final String Stiri = BASE + "/stiri";
                public static final String Recomandari = BASE + "/recomandari";
                public static final String Podcasts = BASE + "/podcast";
                public static final String Contact = BASE + "/contact";
                public static final String PushSSAndroid = BASE + "/push/register";
                public static final String PushSSAndroidUpdate = BASE + "/push/update";
            }
        }
    }

    public static class DB {
        public static class KV {
            public static final String ckAudioStream = "ckAudioStream";
            public static final String ckPlayerArtist = "ckPlayerArtist";
            public static final String ckPlayerSong = "ckPlayerSong";
        }
    }

    /**
     * Formats of yyyy-MM-dd values. A value that does not parse is returned as it is.
     */
    public static class Utils {
        private static final Locale RO = new Locale("ro", "RO");

        public static String currentDateAsStdYMD() {
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        }

        /** "2014-03-07" gives "07.03.2014". */
        public static String dateFormat(String ymd) {
            return format(ymd, "dd.MM.yyyy");
        }

        /** "2014-03-07" gives the month's short name, "mar.". */
        public static String monthFormat(String ymd) {
            return format(ymd, "MMM");
        }

        /** "2014-03-07" gives "07". */
        public static String dayFormat(String ymd) {
            return format(ymd, "dd");
        }

        private static String format(String ymd, String pattern) {
            try {
                return new SimpleDateFormat(pattern, RO).format(new SimpleDateFormat("yyyy-MM-dd").parse(ymd));
            } catch (ParseException e) {
                return ymd;
            }
        }
    }
}
