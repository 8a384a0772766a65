package com.melrorio.book.jeenahotoaisy.Controller;

import android.os.Environment;

public class AppController {
    /**
     * Page files are numbered starter through pagesSize inclusive, so 1..169 gives 169 files.
     */
    public  static int pagesSize = 169;
    public static int starter = 1;

    public static String folderPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.melrorio.book.jeenahotoaisy/"+".pages/";

    public static String AppType = "14";  // Here enter your App Type ID

    /**
     * The book server's getdetail.php, which SplashActivity asks for the book's key and base path.
     */
    public static String DetailUrl = "https://books-api.example/API/v1/getdetail.php";

}
