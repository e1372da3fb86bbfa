/*
 * Routes messages queued on a given Looper to a single MessageListener, picking one listener
 * method per what code. Codes 16 and 26 to 29 call methods that take no Message, and all other
 * handled codes pass the Message through. Unhandled codes, and any message that arrives while no
 * listener is set, are dropped. removeAllMessages walks messageCodes to clear pending messages of
 * every handled code.
 */
package com.talvetra.moment.renderline.baserenderline;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RequiresApi;

/**
 * As a Handler bound to the constructor's Looper, handleMessage runs on that Looper's thread, so
 * every listener callback runs there and not on the sender's thread.
 */
public class RenderMessageHandler extends Handler {
    // every message code handled below, cleared by removeAllMessages()
    private int[] messageCodes = new int[]{
            1,
            2,
            4,
            5,
            6,
            7,
            8,
            9,
            16,
            17,
            18,
            19,
            21,
            22,
            23,
            24,
            25,
            26,
            27,
            28,
            29,
            31,
            32
    };

    public RenderMessageHandler(Looper looper) {
        super(looper);
    }

    /**
     * Null until setListener is called; while it is null, each case below drops its message
     * without effect.
     */
    MessageListener listener;

    /**
     * JELLY_BEAN_MR2 is API level 18, so lint flags any path that reaches this method from code
     * allowed to run on older levels.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void handleMessage(Message msg) {
        int code = msg.what;
        // Each case reads the listener again, so a message handled after setListener(null) is
        // dropped even if it was sent while a listener was set.
        switch (code) {
            case 1:
                if (listener != null) {
                    listener.onEvent1(msg);
                }
                break;
            case 2:
                if (listener != null) {
                    listener.onEvent2(msg);
                }
                break;
            case 4:
                if (listener != null) {
                    listener.onEvent4(msg);
                }
                break;
            case 5:
                if (listener != null) {
                    listener.onEvent5(msg);
                }
                break;
            case 6:
                if (listener != null) {
                    listener.onEvent6(msg);
                }
                break;
            case 7:
                if (listener != null) {
                    listener.onEvent7(msg);
                }
                break;
            case 8:
                if (listener != null) {
                    listener.onEvent8(msg);
                }
                break;
            case 9:
                if (listener != null) {
                    listener.onEvent9(msg);
                }
                break;
            // Code 16 and codes 26 to 29 call methods that take no argument, so any arg1, arg2 or
            // obj put on those messages never reaches the listener.
            case 16:
                if (listener != null) {
                    listener.onEvent16();
                }
                break;
            case 17:
                if (listener != null) {
                    listener.onEvent17(msg);
                }
                break;
            case 18:
                if (listener != null) {
                    listener.onEvent18(msg);
                }
                break;
            case 19:
                if (listener != null) {
                    listener.onEvent19(msg);
                }
                break;
            case 21:
                if (listener != null) {
                    listener.onEvent21(msg);
                }
                break;
            case 22:
                if (listener != null) {
                    listener.onEvent22(msg);
                }
                break;
            case 23:
                if (listener != null) {
                    listener.onEvent23(msg);
                }
                break;
            case 24:
                if (listener != null) {
                    listener.onEvent24(msg);
                }
                break;
            case 25:
                if (listener != null) {
                    listener.onEvent25(msg);
                }
                break;
            case 26:
                if (listener != null) {
                    listener.onEvent26();
                }
                break;
            case 27:
                if (listener != null) {
                    listener.onEvent27();
                }
                break;
            case 28:
                if (listener != null) {
                    listener.onEvent28();
                }
                break;
            case 29:
                if (listener != null) {
                    listener.onEvent29();
                }
                break;
            case 31:
                if (listener != null) {
                    listener.onEvent31(msg);
                }
                break;
            case 32:
                if (listener != null) {
                    listener.onEvent32(msg);
                }
                break;
            // Codes with no case, for example 3, 10 to 15, 20 or 30, end here and are ignored, and
            // removeAllMessages leaves them in the queue.
            default:
                break;
        }
    }

    /**
     * Each method matches one handled code by its number, so an implementer must supply all 23
     * methods even when it needs only a few.
     */
    public interface MessageListener {
        void onEvent1(Message msg);

        void onEvent2(Message msg);

        void onEvent4(Message msg);

        void onEvent5(Message msg);

        void onEvent6(Message msg);

        void onEvent7(Message msg);

        void onEvent8(Message msg);

        void onEvent9(Message msg);

        void onEvent16();

        void onEvent17(Message msg);

        void onEvent18(Message msg);

        void onEvent19(Message msg);

        void onEvent21(Message msg);

        void onEvent22(Message msg);

        void onEvent23(Message msg);

        void onEvent24(Message msg);

        void onEvent25(Message msg);

        void onEvent26();

        void onEvent27();

        void onEvent28();

        void onEvent29();

        void onEvent31(Message msg);

        void onEvent32(Message msg);
    }

    /**
     * Replaces any earlier listener, and messages already queued go to whichever listener is set
     * when they are handled, not when they were sent.
     */
    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Calls removeMessages once for each entry in messageCodes. A new case added to handleMessage
     * must also be added to that array, or its pending messages will survive this call.
     */
    public void removeAllMessages() {
        for (int i : messageCodes) {
            removeMessages(i);
        }
    }

}
