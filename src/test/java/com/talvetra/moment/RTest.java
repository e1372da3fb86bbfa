/*
 * Checks that the styleable Toolbar array, compared element by element, and two attribute indices
 * read through this package's R equal those of com.momo.R.
 */
package com.talvetra.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTest {

    @Test
    public void styleablesComeFromTheGeneratedR() {
        assertArrayEquals(com.momo.R.styleable.Toolbar, R.styleable.Toolbar);
        assertEquals(com.momo.R.styleable.Toolbar_title, R.styleable.Toolbar_title);
        assertEquals(com.momo.R.styleable.View_android_theme, R.styleable.View_android_theme);
    }
}
