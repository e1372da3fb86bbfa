// Stand-in for the outside GL filter library class NormalFilter: a pass-through filter that draws
// its input texture unchanged.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class NormalFilter extends BasicFilter {
}
