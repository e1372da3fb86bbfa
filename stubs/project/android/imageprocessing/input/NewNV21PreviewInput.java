// Stand-in for the outside GL filter library class NewNV21PreviewInput: the NV21 camera input
// used by the newer camera chains; it draws exactly as NV21PreviewInput.
package project.android.imageprocessing.input;

public class NewNV21PreviewInput extends NV21PreviewInput {
}
