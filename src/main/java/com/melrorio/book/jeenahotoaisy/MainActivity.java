/*
 * Runs the home screen of a book reader whose pages are numbered JPEG files in
 * AppController.folderPath, with actions to read downloaded pages offline, read online, jump to a
 * page, re-download one page, open settings and open store links. Storage permission gates the
 * offline actions: when it is missing the request is made and clickfrom records the action, which
 * onRequestPermissionsResult reloads the page lists for and replays. Downloading is a chain of
 * DownloadSinglePage tasks that each fetch the page at progressCounter, and each task's
 * onPostExecute starts the next one until the last URL. Paper storage holds flags read across
 * screens, such as isOnline, lastPageNo and the rate prompt counter.
 */
package com.melrorio.book.jeenahotoaisy;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.melrorio.book.jeenahotoaisy.Activities.SettingScreen;
import com.melrorio.book.jeenahotoaisy.Activities.ShowingScreen;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;
import com.melrorio.book.jeenahotoaisy.Utils.ImagUtil;
import com.melrorio.book.jeenahotoaisy.Utils.InternetConnection;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Home screen cards, all bound in onCreate and routed through onClick.
     */
    CardView start_btn, end_btn, rateus_btn, more_apps, update_page, color_invert, go_btn, read_online;
    ImagUtil imagesFilesData;
    private Handler mHandler;
    /**
     * Page URLs from ImagUtil; the download chain reads this, undownloadedarr and file at the same
     * index, so it relies on the three lining up.
     */
    ArrayList<String> Url_String;
    Dialog alert_builder1, alert_builder4, goto_dialog;
    ArrayList<File> file;
    /**
     * Static, so it keeps its value across the finish-and-relaunch that ends or cancels a
     * download; true after the last page's task, false after Cancel.
     */
    public static boolean DownloadComplete;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS = 45;
    // Progress Dialog
    private ProgressDialog pDialog, pDialog2;
    /**
     * Per-index flags from ImagUtil; doInBackground fetches an index only when its entry is false.
     */
    ArrayList<Boolean> undownloadedarr;
    AdView adview;
    /**
     * Its size is used as the count of pages already on disk, for the progress offset, the Goto
     * hint and the ZipDownload branches.
     */
    ArrayList<Integer> downloadedArr;
    /**
     * The task that is currently running in the download chain; each onPostExecute replaces it,
     * and the progress dialog's Cancel cancels it.
     */
    private DownloadSinglePage MyTask = null;
    /**
     * Index of the page the chain is fetching; it only goes up, and returns to 0 only when the
     * activity is recreated.
     */
    int progressCounter = 0;
    /**
     * Holds the connection of the most recent getBitmap or getBitmapUpdate call.
     */
    public HttpURLConnection conn, conn3;
    /**
     * Action to replay after a permission grant: "goto", "start" or "update"; the initial
     * "starting" matches none of them.
     */
    String clickfrom = "starting", fb_ad_ids, google_ad_ids;
    /**
     * Counter read by getLastModifiedFile to limit its repeat pass.
     */
    int deletecounter = 0;
    private InternetConnection service_handler;
    File[] listFile;
    /**
     * Request code handed to the Play update flow in InAppUpdate.
     */
    private static final int UPDATE_REQUEST_CODE = 101;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private ScrollView firstScroll;
    /**
     * Launch count for the rate prompt, kept in Paper under "counter".
     */
    int counter = 0;
    TextView modeText;
    ImageView modeShowingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        loadInterstitial();
        // Paper must be initialised before any Paper.book() call below and in the click handlers.
        Paper.init(MainActivity.this);
        service_handler = new InternetConnection(this);
        mHandler = new Handler();
        firstScroll = findViewById(R.id.mainscroll);
        InAppUpdate();
        start_btn = findViewById(R.id.start_btn);
        read_online = findViewById(R.id.readonline);
        end_btn = findViewById(R.id.end_btn);
        modeShowingImage = findViewById(R.id.modeimage);
        modeText = findViewById(R.id.modetext);
        rateus_btn = findViewById(R.id.rateus_btn);
        go_btn = findViewById(R.id.go_btn);
        update_page = findViewById(R.id.update);
        color_invert = findViewById(R.id.color_invert);
        more_apps = findViewById(R.id.moreapps);
        // Empty defaults until ImagUtil fills the lists, which happens only once storage
        // permission is granted.
        undownloadedarr = new ArrayList<Boolean>();
        downloadedArr = new ArrayList<>();

        file = new ArrayList<File>();
        // Rate prompt: counter defaults to 1 and the dialog shows when it is a multiple of 5.
        // Trace: the first launch reads 1 and stores 2, the fifth reads 5, shows the dialog and
        // stores 6, so it repeats on launches 5, 10, 15 until "Never" is written true.
        if (!Paper.book().read("Never", false)) {
            counter = Paper.book().read("counter", 1);
            if (counter % 5 == 0) {
                RateAppDialog();
            }
            counter++;
            Paper.book().write("counter", counter);
        }
        start_btn.setOnClickListener(this);
        read_online.setOnClickListener(this);
        end_btn.setOnClickListener(this);
        rateus_btn.setOnClickListener(this);
        go_btn.setOnClickListener(this);
        color_invert.setOnClickListener(this);
        update_page.setOnClickListener(this);
        more_apps.setOnClickListener(this);
        // Only checks the permission, so opening the app never triggers the system prompt; the
        // lists load later through onRequestPermissionsResult.
        if (isPermissionAllow()) {
            imagesFilesData = new ImagUtil(this);
            Url_String = imagesFilesData.getImgesFileFormUrlMemoryData();
            undownloadedarr = imagesFilesData.AllUnDownloadedImages();
            downloadedArr = imagesFilesData.AllDownloadedImages();
            file = imagesFilesData.AllUnDownloadedFiles();
        }

    }


    /**
     * Asks for a store rating; not cancelable, so the user has to pick one of the three buttons.
     */
    public void RateAppDialog() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        builder.setTitle("Rate App");
        builder.setCancelable(false);

        builder.setMessage("If you like our effort, kindly share your reviews and rate us on google play store.");

        builder.setPositiveButton("Rate App", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Rating also sets "Never", so the launch counter in onCreate stops prompting
                // afterwards.
                Paper.book().write("Never", true);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                // The market: scheme opens the store app; when no activity handles it, the same
                // listing opens as a web page instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }


            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton("Never", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Paper.book().write("Never", true);
                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks for an app update on every resume, not only on first creation.
        InAppUpdate();

        // Shows the interstitial only if loading has finished; its callback clears the reference
        // once it is shown, and loadInterstitial runs only in onCreate, so each load is shown at
        // most once.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(MainActivity.this);
        }
    }

    /**
     * Reopens the reader at the stored lastPageNo, only when "isautosaved" (default true) is set;
     * "isOnline" decides whether a local file must exist first.
     */
    public void LastRead() {

        if (Paper.book().read("isautosaved", true)) {
            int no = Paper.book().read("lastPageNo", -1);

            if (Paper.book().read("isOnline", false)) {
                // In online mode the stored number is passed on without checking any file.
                if (isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, ShowingScreen.class);
                    intent.putExtra("PageNo", no);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Check your internet connection", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Files are numbered from 1, so a stored 0 is checked against 1.jpg, yet 0 is
                // still what is passed as PageNo.
                if (no == 0) {
                    no = no + 1;
                    File pathCheck = new File(AppController.folderPath + "" + no + ".jpg");
                    if (pathCheck.exists()) {
                        Intent intent = new Intent(this, ShowingScreen.class);
                        intent.putExtra("PageNo", no - 1);
                        startActivity(intent);
                    } else {

                        Toast.makeText(getApplicationContext(), "Required to download book files", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Any other stored value is both the file name checked and the PageNo passed,
                    // e.g. 7 checks 7.jpg and passes 7.
                    File pathCheck = new File(AppController.folderPath + "" + no + ".jpg");
                    if (pathCheck.exists()) {
                        Intent intent = new Intent(this, ShowingScreen.class);
                        intent.putExtra("PageNo", no);
                        startActivity(intent);
                    } else {

                        Toast.makeText(getApplicationContext(), "Required to download book files", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "make sure autosaved option is enabled in setting", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the jump-to-page dialog; if permission is missing, the request is made inside
     * isStoragePermissionGranted and clickfrom makes the grant reopen this dialog.
     */
    public void Goto() {

        if (!isStoragePermissionGranted()) {
            clickfrom = "goto";
        } else {
            goto_dialog = new Dialog(MainActivity.this);
            goto_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            goto_dialog.setContentView(R.layout.gotodialog);
            goto_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Button go_btn = goto_dialog.findViewById(R.id.go_btn);
            Button button2 = goto_dialog.findViewById(R.id.cancel_btn);
            final EditText text = goto_dialog.findViewById(R.id.edit_text);
            // The hint range comes from the downloaded page count, e.g. 120 downloaded pages gives
            // "Page No (1-120)".
            text.setHint("Page No (1-" + downloadedArr.size() + ")");

            goto_dialog.setCancelable(false);
            go_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!text.getText().toString().equals("")) {

                        // Only the exact text "0" is rejected here; other input goes on to
                        // parsing.
                        if (text.getText().toString().matches("0")) {
                            text.setText("");
                            Toast.makeText(getApplicationContext(), "Page 0 not Exist", Toast.LENGTH_SHORT).show();
                        } else {
                            int pageno = Integer.parseInt(text.getText().toString());
                            // User page N maps to file N.jpg and to PageNo N-1, e.g. entering 12
                            // checks 12.jpg and opens PageNo 11.
                            String pathcheck = AppController.folderPath + pageno + ".jpg";
                            File file = new File(pathcheck);
                            if (file.exists()) {
                                // Records offline mode in Paper, the flag LastRead later uses to
                                // choose its branch.
                                Paper.book().write("isOnline", false);
                                Intent intent1 = new Intent(MainActivity.this, ShowingScreen.class);
                                intent1.putExtra("PageNo", pageno - 1);
                                startActivity(intent1);
                                goto_dialog.dismiss();
                            } else {
                                // Without the local file the same page is opened in online mode,
                                // provided a network is up.
                                if (isNetworkAvailable(MainActivity.this)) {
                                    Paper.book().write("isOnline", true);
                                    goto_dialog.dismiss();
                                    Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                                    intent.putExtra("PageNo", pageno - 1);
                                    startActivity(intent);
                                } else {

                                    Toast toast1 = Toast.makeText(getApplicationContext(), "Needs to download grphics or internet connection", Toast.LENGTH_SHORT);
                                    toast1.setGravity(Gravity.TOP, 0, 0);
                                    toast1.show();
                                    text.setText(null);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Give the page number", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goto_dialog.dismiss();
                    goto_dialog.cancel();
                }
            });

            goto_dialog.show();
        }
    }

    @Override
    public void onClick(View v) {

        // Dispatches each home card to its action by view id.
        switch (v.getId()) {
            case R.id.start_btn:
                // Marks the action so a permission grant replays ZipDownload, and forces offline
                // mode first.
                clickfrom = "start";
                Paper.book().write("isOnline", false);
                checkRumTimePermissions();
                break;
            case R.id.readonline:
                // Online mode and a white colour setting are written even when no network is found
                // below.
                Paper.book().write("isOnline", true);
                Paper.book().write("color","white");
                if (isNetworkAvailable(MainActivity.this)) {
                    // Opens the reader with no PageNo extra.
                    startActivity(new Intent(MainActivity.this, ShowingScreen.class));
                } else {
                    Toast.makeText(getApplicationContext(), "Required Internet Connection", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.end_btn:
                LastRead();
                break;
            case R.id.color_invert:
                SettingAssets();
                break;
            case R.id.go_btn:
                Goto();
                break;
            case R.id.rateus_btn:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                break;
            case R.id.update:
                updatePageNo();
                break;
            case R.id.moreapps:

                MoreAppsIntent();
                break;
        }
    }

    /**
     * Re-downloads one existing page over its local copy, reusing the goto dialog layout with new
     * labels and the detail text shown; clickfrom "update" reopens it after a permission grant.
     */
    private void updatePageNo() {
        if (!isStoragePermissionGranted()) {
            clickfrom = "update";
        } else {
            goto_dialog = new Dialog(MainActivity.this);
            goto_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            goto_dialog.setContentView(R.layout.gotodialog);
            goto_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Button go_btn = goto_dialog.findViewById(R.id.go_btn);
            TextView detailText = goto_dialog.findViewById(R.id.detailtext);
            Button button2 = goto_dialog.findViewById(R.id.cancel_btn);
            final EditText text = goto_dialog.findViewById(R.id.edit_text);
            TextView text_view = goto_dialog.findViewById(R.id.dialogheading);
            detailText.setVisibility(View.VISIBLE);
            text_view.setText("Update Page");
            text.setHint("Enter Page No");
            go_btn.setText("UPDATE");
            button2.setText("CANCEL");
            goto_dialog.setCancelable(false);
            go_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!text.getText().toString().equals("")) {

                        if (text.getText().toString().matches("0")) {
                            text.setText("");
                            Toast.makeText(getApplicationContext(), "Page 0 not Exist", Toast.LENGTH_SHORT).show();
                        } else {
                            // Same mapping as Goto: page N is the file N.jpg in the page folder.
                            int pageno = Integer.parseInt(text.getText().toString());
                            final File pathcheck = new File(AppController.folderPath + pageno + ".jpg");
                            if (pathcheck.exists()) {
                                // The existing file is deleted only once the network and base URL
                                // checks below pass, so with neither the page stays on disk.
                                if (service_handler.isOnline()) {
                                    // "BP" is a base URL kept in Paper; when it is null, no
                                    // download starts and no toast appears, but the dialog still
                                    // closes.
                                    String base = Paper.book().read("BP");
                                    if (base != null) {
                                        pathcheck.delete();
                                        // The source is base + "Encrypted/" + N + ".jpg", e.g. N =
                                        // 7 fetches base + "Encrypted/7.jpg" into folderPath +
                                        // "7.jpg".
                                        final String downableUrl = base + "Encrypted/" + pageno + ".jpg";
                                        final String savingPath = AppController.folderPath + pageno + ".jpg";
                                        // The download runs on a new thread because Android
                                        // forbids network I/O on the main thread.
                                        new Thread(new Runnable() {
                                            public void run() {
                                                try {
                                                    getBitmapUpdate(downableUrl, savingPath);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // getBitmapUpdate leaves no file when the download
                                                // fails, so the toast tells whether it succeeded.
                                                final boolean updated = pathcheck.exists();
                                                // Toasts must be shown from the UI thread, so the
                                                // result is posted back there.
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(getApplicationContext(), updated ? "Successfully Updated" : "Page " + pageno + " could not be updated", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Please Check your Internet", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Page " + pageno + " not Exist", Toast.LENGTH_SHORT).show();
                            }
                            // Closes the dialog right away in every numeric case, before any
                            // background download finishes.
                            goto_dialog.dismiss();

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Give the page number", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goto_dialog.dismiss();
                    goto_dialog.cancel();
                }
            });

            goto_dialog.show();
        }
    }

    /**
     * Opens a text/plain share chooser with the app name as subject and a store link as text; any
     * exception is swallowed.
     */
    private void shareMethod() {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            String shareBody = "\nLet me recommend you this application\n\n";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "https://play.google.com/store/apps/details?id=" + "androidx.multidex" + "\n\n");
            startActivity(Intent.createChooser(sharingIntent, "choose one"));
        } catch (Exception e) {
        }
    }


    public void SettingAssets() {

       // Reached from the color_invert card and opens the settings screen.
       startActivity(new Intent(MainActivity.this, SettingScreen.class));
    }


    /**
     * True when the active network is connected or still connecting; a null NetworkInfo means no
     * active network and gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Downloads url into savePath. It returns null on success and on any failure, so callers
     * cannot tell the two apart from the result. Errors are only printed, and a file cut off by
     * one is deleted.
     */
    public Bitmap getBitmapUpdate(String url, String savePath) {
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 seconds, so a stalled server ends in the catch below.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            // Try-with-resources closes both streams before the finally block disconnects.
            try (InputStream inputStream = conn.getInputStream();
                 OutputStream outputStream = new FileOutputStream(savePath)) {
                ImagUtil.CopyStream(inputStream, outputStream);
            } finally {
                conn.disconnect();
            }
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            new File(savePath).delete();
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // Replaces the default back action with a confirmation; super is not called, so the
        // activity stays until Exit is chosen.
        showExitDialog();

    }


    /**
     * Builds the exit confirmation from the download dialog layout, hiding its "cancel" button and
     * using cancel_btn to dismiss.
     */
    private void showExitDialog() {
        alert_builder4 = new Dialog(MainActivity.this);
        alert_builder4.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alert_builder4.setContentView(R.layout.downloadbuilder);
        alert_builder4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textmessage = alert_builder4.findViewById(R.id.textView);
        TextView dailologtitle = alert_builder4.findViewById(R.id.dailogtitle);
        textmessage.setText("Are you sure you want to exit?");
        dailologtitle.setText("Exit");
        alert_builder4.show();
        alert_builder4.setCancelable(false);
        final Button ok_btn = alert_builder4.findViewById(R.id.ok_btn);
        Button cancel = alert_builder4.findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);
        ok_btn.setClickable(true);
        ok_btn.setText("Exit");
        final Button btn = alert_builder4.findViewById(R.id.cancel_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_builder4.dismiss();
                alert_builder4.cancel();
                // finishAffinity finishes this activity and the ones below it in the task that
                // share its affinity.
                finishAffinity();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert_builder4.dismiss();
                alert_builder4.cancel();

            }
        });
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * Shown when the download chain finds no network; its OK button recreates the activity, which
     * resets progressCounter and reloads the page lists in onCreate.
     */
    private void NetworkConnectionDialog() {

        alert_builder1 = new Dialog(MainActivity.this);
        alert_builder1.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alert_builder1.setContentView(R.layout.savepagebuilder);
        alert_builder1.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button btn = alert_builder1.findViewById(R.id.ok_btn);

        btn.setClickable(true);
        alert_builder1.setCancelable(false);

        alert_builder1.show();
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // finish is called before startActivity(getIntent()) so a fresh instance replaces
                // this one.
                startActivity(getIntent());
                alert_builder1.dismiss();
                alert_builder1.cancel();
            }
        });

    }



    /**
     * Chooses by downloaded page count: 0 offers a full download, a count below the total offers
     * the remaining pages or reading, and a count equal to the total opens the reader.
     */
    public void ZipDownload() {
        // Snapshot of the page folder, used only by the Read button below.
        listFile = new File(AppController.folderPath).listFiles();

        if (downloadedArr.size() == 0) {

            alert_builder4 = new Dialog(MainActivity.this);
            alert_builder4.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alert_builder4.setContentView(R.layout.downloadbuilder);
            alert_builder4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView textmessage = alert_builder4.findViewById(R.id.textView);
            textmessage.setText("Files needs to download for offline use, do you want to download them now?");
            alert_builder4.show();
            alert_builder4.setCancelable(false);
            final Button btn1 = alert_builder4.findViewById(R.id.ok_btn);
            Button btn2 = alert_builder4.findViewById(R.id.cancel_btn);
            Button cancel = alert_builder4.findViewById(R.id.cancel);
            cancel.setVisibility(View.GONE);
            btn1.setClickable(true);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isNetworkAvailable(MainActivity.this)) {
                        // With no URLs the dialog just closes without starting a task.
                        if (Url_String.size() > 0) {
                            MyTask = new DownloadSinglePage();
                            MyTask.execute();
                        }
                        alert_builder4.dismiss();
                        alert_builder4.cancel();
                    } else {

                        Toast.makeText(getApplicationContext(), "Required Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert_builder4.dismiss();
                    alert_builder4.cancel();
                }
            });

        } else if (downloadedArr.size() != (AppController.pagesSize - (AppController.starter - 1))) {
            alert_builder4 = new Dialog(MainActivity.this);
            alert_builder4.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            alert_builder4.setContentView(R.layout.downloadbuilder);
            alert_builder4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView textmessage = alert_builder4.findViewById(R.id.textView);
            textmessage.setText(downloadedArr.size() + " pages are already downloaded out of " + (AppController.pagesSize - (AppController.starter - 1)) + " pages, " +
                    "Press “Download” to download all remaining pages or press “Cancel” to read already downloaded pages.");
            alert_builder4.show();
            alert_builder4.setCancelable(false);

            final Button btn = alert_builder4.findViewById(R.id.cancel);
            final Button btn1 = alert_builder4.findViewById(R.id.ok_btn);
            btn1.setClickable(true);
            final Button btn2 = alert_builder4.findViewById(R.id.cancel_btn);

            // The cancel_btn button is relabelled to open the reader with the pages already on
            // disk.
            btn2.setText("Read");
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Url_String.size() > 0) {
                        MyTask = new DownloadSinglePage();
                        MyTask.execute();
                    } else {
                        // The toast is skipped when a previous run already set DownloadComplete.
                        if (!DownloadComplete)
                            Toast.makeText(getApplicationContext(), "Download All Images", Toast.LENGTH_SHORT).show();
                    }
                    alert_builder4.dismiss();
                    alert_builder4.cancel();
                }
            });

            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read opens the reader only if the page folder has at least one entry;
                    // otherwise it just closes.
                    if (listFile.length == 0) {
                        alert_builder4.dismiss();
                        alert_builder4.cancel();
                    } else {
                        alert_builder4.dismiss();
                        alert_builder4.cancel();
                        Intent intent = new Intent(MainActivity.this, ShowingScreen.class);
                        startActivity(intent);
                    }
                }
            });

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert_builder4.dismiss();
                    alert_builder4.cancel();
                }
            });

        } else {
            startActivity(new Intent(MainActivity.this, ShowingScreen.class));
        }

    }

    /**
     * Creates the progress dialog once per activity instance and reshows it on later calls, so
     * every task in the chain shares one dialog; its max is the total page count.
     */
    public void dialog() {
        if (null == pDialog) {
            int pagesSize = AppController.pagesSize - (AppController.starter - 1);
            pDialog = new ProgressDialog(MainActivity.this);
            pDialog.setMessage("Downloading in progress");
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.setMax(pagesSize);
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "              Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels the running task; AsyncTask then calls onCancelled rather than
                    // onPostExecute, so the chain does not continue.
                    if (MyTask != null && MyTask.getStatus() != AsyncTask.Status.FINISHED) {
                        MyTask.cancel(true);

                    }
                    // Drops any pending messages on mHandler before the activity is torn down.
                    mHandler.removeCallbacksAndMessages(null);
                    dismissProgressDialog();
                    DownloadComplete = false;
                    pDialog.dismiss();
                    pDialog.cancel();
                    // Recreating the activity reloads the lists from disk, so the next download
                    // recomputes what remains.
                    finish();
                    startActivity(getIntent());
                }
            });

        }

        pDialog.show();
    }


    /**
     * Saves url into file.get(progressCounter), the entry at the same index as the URL
     * doInBackground passes; it returns null on success and failure alike.
     */
    public Bitmap getBitmap(String url) {
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(true);
            try (InputStream is = conn.getInputStream();
                 OutputStream os = new FileOutputStream(file.get(progressCounter))) {
                ImagUtil.CopyStream(is, os);
            } finally {
                conn.disconnect();
            }
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Removes the partly written file so the page is not left half saved.
            file.get(progressCounter).delete();
            return null;
        }

    }


    /**
     * Dismisses either progress dialog if it is showing; safe to call when either is null.
     */
    private void dismissProgressDialog() {
        // Dismiss the progress dialog
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        if (pDialog2 != null && pDialog2.isShowing()) {
            pDialog2.dismiss();
        }
    }


    /**
     * Downloads one page per task; onPostExecute starts the next task, so pages are fetched one at
     * a time in index order.
     */
    private class DownloadSinglePage extends AsyncTask<Bitmap, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is not shown while the activity is finishing, which avoids attaching a
            // window to a closing activity.
            if (!isFinishing()) {
                dialog();
            }

        }

        @Override
        protected Void doInBackground(Bitmap... bm) {
            if (service_handler.isOnline()) {
                // An index whose flag is true is skipped, but the chain still advances past it in
                // onPostExecute.
                if (!undownloadedarr.get(progressCounter)) {
                    getBitmap(Url_String.get(progressCounter));
                    // Progress = pages already on disk + current index, e.g. 40 downloaded and
                    // index 3 shows 43.
                    publishProgress(downloadedArr.size() + progressCounter);

                }
            } else {
                // Going offline cancels this task, so onPostExecute does not run and the chain
                // stops; the network dialog then offers a restart.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MyTask != null && MyTask.getStatus() != AsyncTask.Status.FINISHED) {
                            MyTask.cancel(true);
                        }
                        NetworkConnectionDialog();
                    }
                });
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            pDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isFinishing()) {
                // Reaching the last index ends the chain: marks completion and recreates the
                // activity. Trace with 3 URLs: index 0 starts 1, index 1 starts 2, index 2 equals
                // size - 1 and restarts.
                if (pDialog != null && progressCounter == (Url_String.size() - 1)) {
                    DownloadComplete = true;
                    pDialog.dismiss();
                    pDialog.cancel();
                    finish();
                    startActivity(getIntent());
                }
            }


            try {
                // With no URL list, closes the progress dialog and shows the network dialog
                // instead.
                if (Url_String == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            if (!isFinishing()) {
                                if (pDialog != null) {
                                    pDialog.dismiss();
                                    pDialog.cancel();
                                }

                            }

                            NetworkConnectionDialog();

                        }
                    });
                } else if (progressCounter < (Url_String.size() - 1)) {
                    if (service_handler.isOnline()) {
                        progressCounter++;
                        MyTask = new DownloadSinglePage();
                        MyTask.execute();
                        publishProgress(downloadedArr.size() + progressCounter);

                    } else {

                        // When the network drops between tasks, the progress dialog closes and the
                        // network dialog takes over.
                        pDialog.dismiss();
                        pDialog.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                NetworkConnectionDialog();

                            }
                        });

                    }
                }
            } catch (Exception ex) {
                // Any exception while scheduling the next task ends in the same network dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        NetworkConnectionDialog();

                    }
                });

            }

        }
    }


    /**
     * Storage permission check without a request; runtime permissions exist only from API 23 (M),
     * so older versions always return true.
     */
    public boolean isPermissionAllow() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                return false;
            }
        } else {
            //permission is automatically granted on sdk < 23 upon installation


            return true;
        }
    }

    /**
     * Same check, but it also starts the permission request when missing; false means the result
     * will arrive in onRequestPermissionsResult with PERMISSIONS as its code.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation

            return true;
        }
    }


    /**
     * Runs ZipDownload at once only when permission is already held; otherwise it runs after the
     * grant through clickfrom "start".
     */
    public void checkRumTimePermissions() {


        if (isStoragePermissionGranted()) {
            ZipDownload();

        }

    }

    /**
     * Deletes the most recently modified entry in the page folder, comparing each entry's
     * lastModified with the running newest, starting from files[1].
     */
    public void getLastModifiedFile() {
        File directory = new File(AppController.folderPath);

        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            File lastModifiedFile = files[1];
            for (int i = 0; i < files.length; i++) {
                if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                    lastModifiedFile = files[i];
                }
            }
            if (lastModifiedFile.exists()) {
                lastModifiedFile.delete();
            }
            if (deletecounter == 0) {
                getLastModifiedFile();
                deletecounter++;
            }
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    imagesFilesData = new ImagUtil(this);

                    Url_String = imagesFilesData.getImgesFileFormUrlMemoryData();

                    undownloadedarr = imagesFilesData.AllUnDownloadedImages();

                    downloadedArr = imagesFilesData.AllDownloadedImages();

                    file = imagesFilesData.AllUnDownloadedFiles();

                    // The initial "starting" value matches no branch, so a grant with no deferred
                    // action only reloads the lists.
                    if (clickfrom.equalsIgnoreCase("goto"))
                        Goto();
                    else if (clickfrom.equalsIgnoreCase("start"))
                        ZipDownload();
                    else if (clickfrom.equalsIgnoreCase("update"))
                        updatePageNo();
                } else {
                    Toast.makeText(MainActivity.this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }

        }
    }


    /**
     * Asks Play for update info and starts the flexible update flow only when an update is
     * available and that type is allowed; a failure to send the intent is only printed.
     */
    private void InAppUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo, AppUpdateType.FLEXIBLE, MainActivity.this, UPDATE_REQUEST_CODE
                    );
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Opens the publisher's listing in the store app, falling back to the web page when no store
     * app handles it.
     */
    public void MoreAppsIntent() {

        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:sample+studio")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=sample+studio")));
        }

    }

    /**
     * Loads an interstitial with the ad unit id from resources; on success it is stored for
     * onResume, on failure the reference is cleared, so onResume shows nothing.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.interstitial), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        Log.d("TAG", "AD is loaded");
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Don't forget to set the ad reference to null so you
                                // don't show the ad a second time.
                                mInterstitialAd = null;
                            }
                        });

                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });


    }

}
