/*
 * Runs on its own thread to watch the menu and hand one message to the menu's handler. If the
 * menu's prepared flag is false, it first calls prepare. It then calls pollState and tests
 * finishRequested, retryRequested and updateRequested, in that order. The first test that returns
 * true decides whether FINISH, RETRY or UPDATE is sent, and run then returns. When no test holds,
 * it sleeps 50 ms and tries again, so each start of this thread sends at most one message, which
 * the handler processes on its own Looper's thread.
 */
package com.sollenia;

import android.os.Handler;
import android.os.Message;

/**
 * Polls the menu state and posts a message to the menu's handler once one of its checks succeeds.
 */
public class MenuPoller extends Thread {
    /**
     * Read by every getter below, so prepare, pollState and the three request checks all run on
     * this poller thread, not on the handler's thread.
     */
    public final Menu menu;

    // Constant guard values checked after the calls below.
    private static int[] updateGuards = new int[]{36315121};

    private static int[] checkpoints = new int[]{1810485, 36002498, 37297613, 87307246, 35982047, 20686810, 20018532, 49806881};

    /**
     * Creates the poller for the menu.
     *
     * @param menu Target menu.
     */
    public MenuPoller(Menu menu) {
        this.menu = menu;
    }

    /**
     * Prepares the menu if needed, then checks it every 50 ms and sends one message when a check succeeds.
     */
    @Override
    public void run() {
        // The outer loop has no exit test, so run ends only through one of the three returns below
        // or through an uncaught exception.
        for (; ; ) {
            // No Runnable was passed to the Thread constructor, so Thread.run does nothing here.
            super.run();
            int start = checkpoints[0];
            if (start >= 0) {
                while ((start % (start ^ 0x45b4c98)) <= 0) {
                }
            }
            Menu current = getMenu(this);
            // A menu that is already prepared skips prepare, and any other menu is prepared on
            // this background thread before the first poll.
            if (!current.prepared) {
                prepareMenu(current);
                int prepareGuard = checkpoints[1];
                if (prepareGuard >= 0 && (prepareGuard & (prepareGuard ^ 0x23d047c)) == 0) {
                    continue;
                }
            }
            while (true) {
                // The boolean that pollState returns is ignored, so only the three checks below
                // decide what happens.
                pollState(getMenuForPoll(this));
                int pollGuard = checkpoints[2];
                if (pollGuard >= 0) {
                    int rem;
                    do {
                        rem = pollGuard % (pollGuard ^ 0x41972bb);
                        pollGuard = 37297613;
                    } while (rem != 37297613);
                }
                int sleepGuard;
                try {
                    // Finish is tested first, so if finish and retry are both requested in the
                    // same pass, only FINISH is sent.
                    if (finishRequested(getMenuForCheck(this))) {
                        Message m = createFinishMessage();
                        m.what = Menu.FINISH;
                        sendFinishMessage(getHandler(getMenuForFinish(this)), m);
                        int finishGuard = checkpoints[3];
                        return;
                    }
                    if (shouldRetry(getMenuForRetryCheck(this))) {
                        Message m = createRetryMessage();
                        m.what = Menu.RETRY;
                        sendRetryMessage(getRetryHandler(getMenuForRetrySend(this)), m);
                        int retryGuard = checkpoints[4];
                        if (retryGuard >= 0) {
                            int rem;
                            do {
                                rem = retryGuard % (retryGuard ^ 0x1647edd);
                                retryGuard = 35982047;
                            } while (rem != 35982047);
                            return;
                        }
                        return;
                    }
                    if (shouldUpdate(getMenuForUpdateCheck(this))) {
                        Message m = createUpdateMessage();
                        m.what = Menu.UPDATE;
                        sendUpdateMessage(getUpdateHandler(getMenuForUpdateSend(this)), m);
                        int updateGuard = checkpoints[5];
                        if (updateGuard >= 0 && updateGuard % (updateGuard ^ 0x4a330bf) == 20686810) {
                        }
                        return;
                    }
                    // The 50 ms pause limits how late a request is seen: a request set just after
                    // a check is noticed within about 50 ms plus the time of one pass.
                    Thread.sleep(50);
                    sleepGuard = checkpoints[6];
                    if (sleepGuard < 0) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    // Thread.sleep clears the interrupt flag when it throws, and after logging,
                    // the loops keep polling, so an interrupt does not stop this thread.
                    logInterrupt(e);
                    int interruptGuard = checkpoints[7];
                    if (interruptGuard >= 0 && (interruptGuard & (interruptGuard ^ 0x5dfa75f)) == 0) {
                        break;
                    }
                    continue;
                }
                while ((sleepGuard & (sleepGuard ^ 0x2e4a515)) <= 0) {
                }
            }
        }
    }

    public static Menu getMenu(MenuPoller p) {
        return p.menu;
    }

    public static void prepareMenu(Menu m) {
        m.prepare();
        int guard = updateGuards[0];
        if (guard >= 0 && (guard % (guard ^ 0x1c1ac13)) == 36315121) {
        }
    }

    public static Menu getMenuForPoll(MenuPoller p) {
        return p.menu;
    }

    public static boolean pollState(Menu m) {
        return Menu.pollState(m);
    }

    public static Menu getMenuForCheck(MenuPoller p) {
        return p.menu;
    }

    public static boolean finishRequested(Menu m) {
        return m.finishRequested();
    }

    public static Message createFinishMessage() {
        // A new Message for each send; run sets its what field before it is sent.
        return new Message();
    }

    public static Menu getMenuForFinish(MenuPoller p) {
        return p.menu;
    }

    public static Handler getHandler(Menu m) {
        return m.handler;
    }

    public static boolean sendFinishMessage(Handler h, Message msg) {
        // Handler.sendMessage returns false when the message can't be queued, as when its Looper
        // is quitting; run ignores the result, so the message is not resent.
        return h.sendMessage(msg);
    }

    public static Menu getMenuForRetryCheck(MenuPoller p) {
        return p.menu;
    }

    public static boolean shouldRetry(Menu m) {
        return m.retryRequested();
    }

    public static Message createRetryMessage() {
        return new Message();
    }

    public static Menu getMenuForRetrySend(MenuPoller p) {
        return p.menu;
    }

    public static Handler getRetryHandler(Menu m) {
        return m.handler;
    }

    public static boolean sendRetryMessage(Handler h, Message msg) {
        return h.sendMessage(msg);
    }

    public static Menu getMenuForUpdateCheck(MenuPoller p) {
        return p.menu;
    }

    public static boolean shouldUpdate(Menu m) {
        return Menu.updateRequested(m);
    }

    public static Message createUpdateMessage() {
        return new Message();
    }

    public static Menu getMenuForUpdateSend(MenuPoller p) {
        return p.menu;
    }

    public static Handler getUpdateHandler(Menu m) {
        return m.handler;
    }

    public static boolean sendUpdateMessage(Handler h, Message msg) {
        return h.sendMessage(msg);
    }

    private static int[] retryGuards = new int[]{52664691};

    public static void logInterrupt(InterruptedException e) {
        e.printStackTrace();
        int guard = retryGuards[0];
        if (guard >= 0 && (guard % (guard ^ 0x4bf9233)) == 52664691) {
        }
    }

}
