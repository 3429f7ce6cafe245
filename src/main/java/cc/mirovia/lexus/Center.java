/*
 * Keeps two repeating polls running through the PostExecutor singleton: one posts the command for
 * the current mode every 5 seconds, the other posts a Cmd_04_07 heartbeat every 3 seconds. The
 * mode setters switch which command is polled and fire it at once. Replies arriving on EventBus
 * trigger a one-time clock send, settings and SD requests in video mode, and a one-time file
 * request after entering document mode. clear stops both polls and loop restarts them; register
 * must run before replies can be received.
 */
package cc.mirovia.lexus;

import android.os.Handler;
import android.os.Message;

import cc.mirovia.lexus.cmd.Cmd;
import cc.mirovia.lexus.cmd.Cmd_02_09;
import cc.mirovia.lexus.cmd.Cmd_04_07;
import cc.mirovia.lexus.cmd.Cmd_05_01;
import cc.mirovia.lexus.cmd.Cmd_05_02;
import cc.mirovia.lexus.cmd.Cmd_05_03;
import cc.mirovia.lexus.cmd.PostExecutor;
import cc.mirovia.lexus.document.data.DocumentCenter;
import cc.mirovia.lexus.setting.data.SettingCenter;
import cc.mirovia.lexus.util.O;

import de.greenrobot.event.EventBus;

import java.util.TimeZone;

public class Center {
    public static final int STATE_VIDEO = 0;
    public static final int STATE_DOCUMENT = 1;
    public static final int STATE_SETTING = 2;

    private static Center center;

    public static Center getInstance() {
        if (center == null) {
            center = new Center();
        }
        return center;
    }

    private Center() {
    }

    /**
     * Set after the first Cmd_02_09 reply is answered, so the clock is posted only once for the
     * life of this singleton.
     */
    private boolean checkTime;

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
        heartHandler.removeMessages(0);
        heartHandler = null;
        modeHandler.removeMessages(0);
        modeHandler = null;
    }

    public void clear() {
        if (modeHandler != null) {
            modeHandler.removeMessages(0);
        }
        if (heartHandler != null) {
            heartHandler.removeMessages(0);
        }
    }

    /**
     * Each handled message schedules its successor, so every send here starts a chain. Calling
     * loop while chains are still pending adds a second chain of each. The mode poll resumes after
     * 5 s and the heartbeat at once.
     */
    public void loop() {
        if (modeHandler != null) {
            modeHandler.sendEmptyMessageDelayed(0, 5000);
        }
        if (heartHandler != null) {
            heartHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Built with the default Handler constructor, so it runs on the looper of the thread that
     * first calls getInstance. Each message posts the current mode command, then queues the next
     * one 5 s later.
     */
    private Handler modeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PostExecutor.getInstance().post(getCurrentModeCmd());
            modeHandler.sendEmptyMessageDelayed(0, 5000);
        }
    };
    private Handler heartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PostExecutor.getInstance().post(new Cmd_04_07());
            heartHandler.sendEmptyMessageDelayed(0, 3000);
        }
    };

    /**
     * Maps state to its poll command. Any value outside the three constants falls back to the
     * video command; for example, state 1 yields Cmd_05_02 and state 7 yields Cmd_05_01.
     */
    private Cmd getCurrentModeCmd() {
        Cmd cmd = null;
        switch (state) {
            case STATE_VIDEO:
                cmd = new Cmd_05_01();
                break;
            case STATE_DOCUMENT:
                cmd = new Cmd_05_02();
                break;
            case STATE_SETTING:
                cmd = new Cmd_05_03();
                break;
            default:
                cmd = new Cmd_05_01();
                break;
        }
        return cmd;
    }

    private int state;

    public void set2VideoMode() {
        O.o("---------------------video mode----------------------");
        state = STATE_VIDEO;
        // Removing pending messages before the immediate send keeps a single 5-second chain while
        // the new command goes out at once.
        modeHandler.removeMessages(0);
        modeHandler.sendEmptyMessage(0);
    }

    /**
     * Arms a one-time file-list request. It is set on entering document mode and consumed by the
     * next Cmd_05_02 reply.
     */
    private boolean needFiles;

    public void set2DocumentMode() {
        O.o("---------------------document mode---------------------");
        state = STATE_DOCUMENT;
        needFiles = true;
        modeHandler.removeMessages(0);
        modeHandler.sendEmptyMessage(0);
    }

    public void setSettingMode() {
        O.o("---------------------setting mode---------------------");
        state = STATE_SETTING;
        modeHandler.removeMessages(0);
        modeHandler.sendEmptyMessage(0);
    }

    public int getState() {
        return state;
    }

    public void onEventMainThread(Cmd cmd) {

    }

    public void onEventMainThread(Cmd_02_09 cmd) {
        if (checkTime) {
            return;
        }
        TimeZone tz = TimeZone.getDefault();
        // The raw offset excludes daylight saving, so the value is local standard time in epoch
        // milliseconds. At UTC+8, for example, it adds 28,800,000.
        PostExecutor.getInstance().post(new Cmd_02_09().setTime(System.currentTimeMillis() + tz.getRawOffset()));
        checkTime = true;
    }

    public void onEventMainThread(Cmd_05_01 cmd) {
        // This runs on every video-mode reply, so settings and SD state are re-requested about
        // every 5 seconds while in video mode.
        SettingCenter.getInstance().requestSettings();
        SettingCenter.getInstance().requestSD();
    }

    public void onEventMainThread(Cmd_05_02 cmd) {
        // Only the first Cmd_05_02 reply after set2DocumentMode requests files; later polls in the
        // same mode skip it.
        if (needFiles) {
            DocumentCenter.getInstance().requestFiles();
            needFiles = false;
        }
    }
}
