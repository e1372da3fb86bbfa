// Stand-in for the outside GL filter library interface OnTransFieldFilterChangerListener: told the
// index of the transition a TransFilterChooser starts.
package project.android.imageprocessing.filter.effect;

public interface OnTransFieldFilterChangerListener {

    void onTransFieldFilterChanged(int index);
}
