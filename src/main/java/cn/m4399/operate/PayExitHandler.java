package cn.m4399.operate;

/** What is done as a pay page closes with a status: it is logged. */
abstract class PayExitHandler {
    static void onExit(int status) {
        // Logged at info level, so the line shows even with debugging off.
        Logger2.info("Pay page closed with status %d", status);
    }
}
