/*
 * Tracks which book page images exist on disk. Pages are numbered from AppController.starter to
 * AppController.pagesSize inclusive and stored as "<n>.jpg" under AppController.folderPath. Each
 * query method walks that range and reports the missing or present pages in its own form,
 * including download URLs built from the base path stored under "BP". get_bp is read once in the
 * constructor, so a base path stored later is not seen by an existing instance.
 */
package com.melrorio.book.jeenahotoaisy.Utils;

import android.content.Context;
import android.os.Environment;

import com.melrorio.book.jeenahotoaisy.Controller.AppController;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ImagUtil {
    boolean isFound = false;
    public File imagesfolder;
    public File imagesfolderagain;
    File imagefile;
    String get_bp;

    /**
     * Creates the storage folder, using folderPath when external storage is mounted and the cache
     * dir otherwise. The query methods, however, always build their paths from folderPath and
     * never from imagesfolder.
     */
    public ImagUtil(Context c){
        Paper.init(c);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            imagesfolder = new File(AppController.folderPath);
        } else {
            imagesfolder = c.getCacheDir();
        }
        if (!imagesfolder.exists()) {
            imagesfolder.mkdirs();
        }
         get_bp = Paper.book().read("BP");

    }

    /**
     * Adds one false per missing page, so only the list's size carries information. For example,
     * 169 pages with 160 present gives nine entries.
     */
    public ArrayList<Boolean> AllUnDownloadedImages() {
        ArrayList<Boolean> results = new ArrayList<>();

        int start = AppController.starter;
        int size = AppController.pagesSize;
        for (int s = start; s <= size; s++) {
            String path = AppController.folderPath + s + ".jpg";
            imagefile =new File(path);
            if (!imagefile.exists())
            {
                isFound = false ;
                results.add(false);
            }
        }
        return results;
    }

    /**
     * Returns the numbers of the pages that are present, in ascending order.
     */
    public ArrayList<Integer> AllDownloadedImages() {
        ArrayList<Integer> results = new ArrayList<>();

        int start = AppController.starter;
        int size = AppController.pagesSize;
        for (int s = start; s <= size; s++) {
            String path = AppController.folderPath + s + ".jpg";
            imagefile =new File(path);
            if (imagefile.exists())
            {
                results.add(s);
            }
        }
        return results;
    }

    /**
     * For each missing page n, builds get_bp + "Encrypted/" + n + ".jpg"; a missing page 5 yields
     * get_bp followed by "Encrypted/5.jpg". File collapses the doubled slash in the path, so this
     * checks the same file as the other methods.
     */
    public ArrayList<String> getImgesFileFormUrlMemoryData() {
        ArrayList<String> results = new ArrayList<>();
        int start = AppController.starter;
        int size = AppController.pagesSize;
        for (int s = start; s <= size; s++) {

            String path = AppController.folderPath +"/"+ s + ".jpg";
            imagefile =new File(path);
            if (!imagefile.exists())
            {
                results.add(get_bp+"Encrypted/"+ s + ".jpg");
            }
        }

        return results;
    }

    // Get All Undownload File in InternalMemory
    public ArrayList<File> AllUnDownloadedFiles() {
        ArrayList<File> results = new ArrayList<>();

        int start = AppController.starter;
        int size = AppController.pagesSize;
        for (int s = start; s <= size; s++) {

            String path = AppController.folderPath + s + ".jpg";
            imagefile =new File(path);
            if (!imagefile.exists())
            {
                results.add(imagefile);
            }
        }
        return results;
    }



    // Copy Stream
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        final int buffer_size = 1024;
        byte[] bytes = new byte[buffer_size];
        // Copies in 1024-byte chunks until read returns -1. A read or write error reaches the
        // caller, which must close both streams.
        for (; ; ) {
            int count = is.read(bytes, 0, buffer_size);
            if (count == -1)
                break;
            os.write(bytes, 0, count);
        }
    }


}
