/*
 * Shows one book page at a time as an image. showPage records the index, saves it as "lastPageNo"
 * when auto-save is on, and loads the page on a new thread through loadPage, which reads the
 * encrypted bytes from disk or from the server and AES-decrypts them. The bitmap comes back
 * through runOnUiThread and is shown only if the reader hasn't moved on. The prev and next buttons
 * step the index within the book, and the colour filter and page source are fixed once in
 * onCreate.
 */
package com.melrorio.book.jeenahotoaisy.Activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrorio.book.jeenahotoaisy.Controller.AppController;
import com.melrorio.book.jeenahotoaisy.R;
import com.melrorio.book.jeenahotoaisy.Utils.ImagUtil;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reader: shows one page at a time, from the files in AppController.folderPath or, when "isOnline"
 * holds, from the server, decrypted with the book's key "EK". The "PageNo" extra is the 0-based
 * page index: index i is the file (i + starter).jpg.
 */
public class ShowingScreen extends AppCompatActivity implements View.OnClickListener {
    ImageView page_image;
    TextView page_text;
    /**
     * Index of the page last asked for; a load that finishes after the reader has moved on is
     * checked against it and dropped.
     */
    int pageNo;
    boolean isOnline;
    String key, basePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showing);
        Paper.init(ShowingScreen.this);
        page_image = findViewById(R.id.page_image);
        page_text = findViewById(R.id.page_text);
        findViewById(R.id.prev_btn).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        // Source, key and base path are read only here, so a change made while this reader is open
        // takes effect only in the next reader.
        isOnline = Paper.book().read("isOnline", false);
        key = Paper.book().read("EK");
        basePath = Paper.book().read("BP");
        // Any value but "white", including none, inverts: each colour channel c becomes -c + 255,
        // so white 255 turns to 0 and black 0 to 255, with alpha unchanged.
        if (!"white".equals(Paper.book().read("color"))) {
            page_image.setColorFilter(new ColorMatrixColorFilter(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
        }
        showPage(getIntent().getIntExtra("PageNo", 0));
    }

    @Override
    public void onClick(View v) {
        int next = pageNo + (v.getId() == R.id.next_btn ? 1 : -1);
        // Indexes run from 0 to pagesSize - starter, the index of file number pagesSize. With
        // pagesSize 3 and starter 1, next from index 2 gives 3, which is ignored.
        if (next >= 0 && next <= AppController.pagesSize - AppController.starter) {
            showPage(next);
        }
    }

    private void showPage(final int index) {
        pageNo = index;
        if (Paper.book().read("isautosaved", true)) {
            Paper.book().write("lastPageNo", index);
        }
        final int number = index + AppController.starter;
        // Shows the file number over pagesSize, such as "2 / 3"; a failed load replaces it with a
        // message.
        page_text.setText(number + " / " + AppController.pagesSize);
        // Network and file access stay off the main thread, as MainActivity's downloads do.
        new Thread(new Runnable() {
            public void run() {
                final Bitmap bitmap = loadPage(number);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A slower earlier load must not replace the page that is now requested.
                        if (index != pageNo) {
                            return;
                        }
                        page_image.setImageBitmap(bitmap);
                        if (bitmap == null) {
                            page_text.setText("Page " + number + " could not be loaded");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null when the page can't be had: no file, no network, not on the server.
     */
    private Bitmap loadPage(int number) {
        try {
            InputStream is;
            if (isOnline) {
                // With BP ending in "/", page 2 of book 14 comes from
                // .../books/14/Encrypted/2.jpg. An HTTP error status makes getInputStream throw,
                // which ends in null.
                HttpURLConnection conn = (HttpURLConnection) new URL(basePath + "Encrypted/" + number + ".jpg").openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                is = conn.getInputStream();
            } else {
                is = new FileInputStream(AppController.folderPath + number + ".jpg");
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                ImagUtil.CopyStream(is, os);
            } finally {
                is.close();
            }
            Cipher cipher = Cipher.getInstance("AES");
            // AES needs key bytes 16, 24 or 32 long, else init throws; a missing key throws too,
            // and either way the page is null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
            byte[] bytes = cipher.doFinal(os.toByteArray());
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
