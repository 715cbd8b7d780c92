package cn.m4399.operate;

/** The payment the game asks for: the amount in yuan, what it buys, and the game's own order mark. */
public class PayInfo {
    /**
     * Whole yuan: 6 means six yuan.
     */
    public final int money;
    public final String subject;
    public final String mark;

    public PayInfo(int money, String subject, String mark) {
        this.money = money;
        this.subject = subject;
        this.mark = mark;
    }
}
