package ir.torravel.prestashop.CoreClasses;

/**
 * A newer version of the application and the texts of its update prompt.
 */
public class VersionInfoCore {
    public static class VersionInfo {
        public String primary_title;
        public String secondary_title;
        public String change_log;
        public String download_url;
        public String accept_text;
        public String accept_bg;
        public String accept_fg;
        // Extra lines of the accept button (1 to 4)
        public int accept_extra_ines;
        public String reject_text;
        public String reject_bg;
        public String reject_fg;
        public int reject_extra_ines;
        // 1 hides the reject button
        public byte force;
        // 1 makes reject only close the prompt
        public byte neutral_reject;
    }
}
