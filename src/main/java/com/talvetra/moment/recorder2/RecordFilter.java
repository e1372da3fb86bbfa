package com.talvetra.moment.recorder2;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * The middle node of the record branch (tail, record, encode): draws its input at the record
 * size set through setRenderSize and hands it to the encode filter.
 */
public class RecordFilter extends BasicFilter {
}
