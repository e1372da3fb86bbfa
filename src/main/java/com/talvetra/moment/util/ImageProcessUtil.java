/*
 * Two helpers: reading a whole file into a byte array, and pushing landmark points 0 to 17 outward
 * from the midpoint of points 0 and 18, with x at index i and y at i + 104.
 */
package com.talvetra.moment.util;

import android.graphics.PointF;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageProcessUtil {
    /**
     * Sizes the buffer from available() and fills it with a single read. Returns null if the file
     * cannot be opened or read.
     */
    public static byte[] getRawDataFromFile(String path) {
        FileInputStream fis = null;
        byte[] bytes = null;
        try {
            fis = new FileInputStream(path);
            bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            bytes = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bytes;
    }
    public static float[] transformLandMark104Points(float[] landmark104Points){
        // Null or empty input is returned unchanged; any other array needs at least 123 entries,
        // since index 122 (18 + 104) is read.
        if (landmark104Points == null || landmark104Points.length == 0){
            return landmark104Points;
        }

        PointF topPoint = new PointF(landmark104Points[0],
                landmark104Points[0+104]);
        PointF bottomPoint = new PointF(landmark104Points[18],
                landmark104Points[18+104]);
        // The centre is fixed before the loop, so moving point 0 does not shift it.
        PointF faceCenterPoint = new PointF((topPoint.x+bottomPoint.x)/2,
                (topPoint.y+bottomPoint.y)/2);
        float alpha = 0;
        float scale = 1.0f;

        for (int i=0;i<18;i++){
            PointF curLandmark = new PointF(landmark104Points[i],landmark104Points[i+104]);
            if (i< 9){
                // Scale falls from 1.12 at point 0 to 1.0 at point 8, rises from 1.0 at point 10
                // to 1.105 at point 17, and stays 1 at point 9.
                alpha = (float) i/8;
                scale = 1+0.12f*(1-alpha);
            }else if (i>9) {
                alpha = (18-(float) i)/8;
                scale = 1+0.12f*(1-alpha);
            }else {
                scale = 1;
            }
            // new = centre + scale × (point − centre), in place: centre 100, point 150, scale 1.12
            // gives 156.
            landmark104Points[i] =(1-scale)*faceCenterPoint.x+scale*curLandmark.x;
            landmark104Points[i+104] = (1-scale)*faceCenterPoint.y+scale*curLandmark.y;
        }

        return landmark104Points;
    }
}
