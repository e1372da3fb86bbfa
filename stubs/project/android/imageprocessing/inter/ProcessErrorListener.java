// Stand-in for the outside GL filter library interface ProcessErrorListener: told when a filter
// fails while processing.
package project.android.imageprocessing.inter;

public interface ProcessErrorListener {

    void onProcessingError(int errorType, String des);

    void onProcessingError(int errorType, String des, Exception e);
}
