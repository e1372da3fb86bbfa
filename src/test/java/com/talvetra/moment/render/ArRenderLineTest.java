/*
 * Checks that a started ArRenderLine passes setFlag and setValue on to the subclass's applyFlag
 * and applyValue, and calls finishRender after a session update, all on its own thread. CallerLine
 * keeps each hook's argument in volatile fields, so the test thread sees them once the latch
 * opens.
 */
package com.talvetra.moment.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.ar.core.Session;
import com.talvetra.moment.renderline.baserenderline.ArRenderLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A caller's ArRenderLine subclass, started with a renderer, runs its hooks on the render
 * thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ArRenderLineTest {

    static class CallerLine extends ArRenderLine {
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean flag;
        volatile int value;
        volatile Thread hookThread;

        CallerLine(ImageRender render) {
            super("ArLineTest");
            // The renderer field is set here in the constructor, before startRender runs.
            renderer = render;
        }

        void sessionUpdated(Session session) {
            // onSessionUpdate is protected, so this wrapper calls it for the test, passing 0 as
            // its second argument.
            onSessionUpdate(session, 0);
        }

        @Override
        protected void applyFlag(boolean enable) {
            flag = enable;
        }

        @Override
        protected void applyValue(int value) {
            this.value = value;
        }

        @Override
        protected void finishRender() {
            // The line is itself the thread, which is why the test compares the line with this
            // value.
            hookThread = Thread.currentThread();
            finished.countDown();
        }
    }

    @Test
    public void subclassGetsFlagValueAndFinishRenderOnRenderThread() throws Exception {
        CallerLine line = new CallerLine(new ArRender());
        line.startRender();
        line.setFlag(true);
        line.setValue(7);
        line.sessionUpdated(new Session(RuntimeEnvironment.getApplication()));

        // Flag and value are read only after finishRender has fired, so the test expects their
        // hooks to have run by then.
        assertTrue(line.finished.await(5, TimeUnit.SECONDS));
        assertTrue(line.flag);
        assertEquals(7, line.value);
        assertSame(line, line.hookThread);
        line.release();
    }
}
