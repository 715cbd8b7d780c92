/*
 * Holds a user-agent token and its placement mode; the one-argument constructor uses mode 1.
 */
package net;

public class AgentToken {
    final int mode;
    final String text;

    public AgentToken(int mode, String token) {
        this.mode = mode;
        this.text = token;
    }

    public AgentToken(String token) {
        this.mode = 1;
        this.text = token;
    }
}
