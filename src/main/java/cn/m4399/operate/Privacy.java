package cn.m4399.operate;

/** What the player consents to on the one-key login page. */
public abstract class Privacy {

    /** A protocol: its title and its page. */
    public static class Protocol {
        private final String title;
        private final String url;

        /**
         * The title is what PrivacyText shows between 《》; neither value is checked.
         */
        public Protocol(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String title() {
            return title;
        }

        public String url() {
            return url;
        }
    }
}
