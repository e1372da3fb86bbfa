// Stand-in for the outside GL filter library interface IVideoTrackTime: a filter that takes the
// time stamp of the frame it is about to draw.
package project.android.imageprocessing.inter;

public interface IVideoTrackTime {

    void setTimeStamp(long timeStamp);
}
