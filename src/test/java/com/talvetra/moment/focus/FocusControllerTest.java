/*
 * Runs FocusController on hand-made MMCVInfo frames and records each focus call as text, then
 * checks the answers of three frame checkers on their own. info() sets size and frame data and,
 * when floats are given, one face built from them. The floats act as x, y, width, height: 100,
 * 100, 200, 200 becomes the rect [100,100][300,300]. A FlagFrameChecker passed to the controller
 * decides whether it may act on a frame; once enabled, it blocks both centre and face focus.
 */
package com.talvetra.moment.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.core.glcore.cv.FaceAttributeInfo;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.moment.TestFrames;
import com.talvetra.moment.frame.check.BrightnessChecker;
import com.talvetra.moment.frame.check.FaceFrameSampler;
import com.talvetra.moment.frame.check.FlagFrameChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusControllerTest {

    private final List<String> calls = new ArrayList<>();
    private final FocusController.FocusListener listener = new FocusController.FocusListener() {
        @Override
        public void startFaceFocus(int previewWidth, int previewHeight, Rect faceRect, boolean autoUnlock) {
            calls.add("face " + previewWidth + "x" + previewHeight + " " + faceRect.toShortString());
        }

        @Override
        public void focusAt(int previewWidth, int previewHeight, Rect focusRect, boolean autoUnlock) {
            calls.add("at " + previewWidth + "x" + previewHeight + " " + focusRect.toShortString());
        }
    };

    private static MMCVInfo info(int width, int height, byte[] frame, float... face) {
        MMCVInfo info = new MMCVInfo();
        info.setWidth(width);
        info.setHeight(height);
        info.setFrameData(frame);
        if (face.length > 0) {
            info.setFaceAttributeInfos(new FaceAttributeInfo[]{new FaceAttributeInfo(face)});
        }
        return info;
    }

    @Test
    public void focusesOnFacesOrTheCentreUnlessARuleTakesTheFrame() {
        FlagFrameChecker flag = new FlagFrameChecker();
        FocusController controller = new FocusController(listener, flag);
        // The first face frame yields focusAt. The second, moved by 10 in x, yields startFaceFocus
        // with the first frame's rect.
        controller.updateFocus(info(1280, 720, null, 100, 100, 200, 200));
        controller.updateFocus(info(1280, 720, null, 110, 100, 200, 200));
        assertEquals(Arrays.asList("at 1280x720 [100,100][300,300]", "face 1280x720 [100,100][300,300]"), calls);

        calls.clear();
        controller.setCenterFocusEnabled(true);
        controller.updateFocus(info(1280, 720, null));
        // Centre focus swaps the 1280x720 size to 720x1280 and centres a 180-pixel square on
        // (360,640): 360 ± 90 and 640 ± 90.
        assertEquals(Arrays.asList("at 720x1280 [270,550][450,730]"), calls);

        calls.clear();
        // With the flag checker enabled, neither the centre request nor the face frame produces
        // any listener call.
        flag.setEnabled(true);
        controller.setCenterFocusEnabled(true);
        controller.updateFocus(info(1280, 720, null));
        controller.updateFocus(info(1280, 720, null, 400, 100, 200, 200));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void frameCheckersGiveTheirDocumentedAnswers() {
        // Brightness: the mean luma of the face box must lie strictly between 100 and 170.
        BrightnessChecker brightness = new BrightnessChecker();
        byte[] frame = TestFrames.nv21(64, 48, null);
        // Only the top 8 rows get luma 150; the rest of the frame stays at 40.
        Arrays.fill(frame, 0, 64 * 8, (byte) 150);
        assertTrue(brightness.checkFrame(info(64, 48, frame, 0, 0, 64, 8)));
        // The box over rows 8 to 15 averages 40, and a frame without a face is rejected; so are 10
        // bytes of data too short for the box.
        assertFalse(brightness.checkFrame(info(64, 48, frame, 0, 8, 64, 8)));
        assertFalse(brightness.checkFrame(info(64, 48, frame)));
        assertFalse(brightness.checkFrame(info(64, 48, new byte[10], 0, 0, 64, 8)));

        // Sampler: with faces every interval-th frame is rejected, without faces every 100th.
        FaceFrameSampler sampler = new FaceFrameSampler();
        sampler.setInterval(3);
        List<Boolean> answers = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            answers.add(sampler.checkFrame(info(64, 48, null, 0, 0, 8, 8)));
        }
        // With interval 3 the first face frame is rejected, then every third one, so frames 1 and
        // 4 of these five fail.
        assertEquals(Arrays.asList(false, true, true, false, true), answers);
        int rejected = 0;
        for (int i = 0; i < 200; i++) {
            rejected += sampler.checkFrame(info(64, 48, null)) ? 0 : 1;
        }
        // Without faces the rejection comes every 100th frame, so 200 frames give 2 rejections.
        assertEquals(2, rejected);
        sampler.setInterval(0);
        // Interval 0 accepts even a null info.
        assertTrue(sampler.checkFrame(null));

        FlagFrameChecker flag = new FlagFrameChecker();
        assertFalse(flag.checkFrame(null));
        flag.setEnabled(true);
        assertTrue(flag.checkFrame(null));
    }
}
