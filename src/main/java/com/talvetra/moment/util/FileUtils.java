/*
 * File helpers built on java.io: Java serialization of one object to and from a file, and a
 * buffered byte-for-byte file copy. The serialization methods log failures through Log4Cam and
 * never throw, while copyFile throws and removes a partly written destination.
 */
package com.talvetra.moment.util;

import com.core.glcore.util.Log4Cam;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class FileUtils {


    /**
     * 保存对象
     * @param path
     * @param saveObject
     */
    public static void saveObject(File path, Serializable saveObject) {
        // Writes only into a file that already exists; a missing file is silently skipped, so
        // callers must create it first.
        if (!path.exists()) {
            return;
        }

        // Opening the stream truncates the existing contents before the object is written.
        try (FileOutputStream fos = new FileOutputStream(path)) {
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));
            oos.writeObject(saveObject);
            oos.flush();
            oos.close();
        } catch (FileNotFoundException ex) {
            Log4Cam.e(ex.getMessage());
        } catch (IOException ex) {
            Log4Cam.e(ex.getMessage());
        }
    }

    /**
     * 读取对象
     * @param path 文件路径
     * @return
     */
    public static Object readObject(File path) {
        // Stays null when opening, reading or class lookup fails, so null means either a failure
        // or a stored null.
        Object readObject = null;
        try (FileInputStream fis = new FileInputStream(path)) {
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
            readObject = ois.readObject();
            fis.close();
            ois.close();
        } catch (Throwable ex) {
            Log4Cam.e(ex.getMessage());
        }
        return readObject;
    }

    /**
     * 复制文件
     * @param source 源文件
     * @param dest 目的文件
     * @throws IOException
     */
    public static void copyFile(File source, File dest) throws IOException {
        // A missing source or a directory as dest is rejected before any stream opens.
        if (!source.exists() || dest.isDirectory()) {
            throw new IOException("复制出错，请检查参数合法性");
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(source), 4096);
            outputStream = new BufferedOutputStream(new FileOutputStream(dest), 4096);
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; each pass writes only the bytesRead bytes actually
            // filled.
            for (int bytesRead = -1; (bytesRead = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch (IOException e) {
            // Removes the partial copy so a failed call leaves no truncated destination, then
            // rethrows.
            if (dest.exists()) {
                dest.delete();
            }
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable e) {
                //ignore
            }
        }
    }
}
