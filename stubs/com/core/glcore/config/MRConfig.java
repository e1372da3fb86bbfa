// Stand-in for the outside camera library's MRConfig: the camera open settings a caller hands to
// the recorders, which pass it on to ICamera.prepare/switchCamera/resetCamera. The project reads
// nothing from it, so it holds nothing.
package com.core.glcore.config;

public class MRConfig {
}
