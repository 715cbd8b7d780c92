package io.openinstall.sdk;

/**
 * Stand-in for the install-attribution SDK's type (on no registry) whose error that
 * app.openinstall.OpenInstallError reads.
 */
public class co {
    /** An error the SDK reports. */
    public static class a_2 {
        /** the error code */
        public int i;
        /** the message */
        public String j;
        /** the detail added to the message, if any */
        public String l;
    }
}
