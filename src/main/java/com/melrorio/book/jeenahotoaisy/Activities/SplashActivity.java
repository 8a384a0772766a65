/*
 * Splash screen that decides on launch whether the book's key and base path still have to be
 * fetched. onCreate hashes the app's signing certificate with SHA, Base64-encodes it into S_id,
 * and looks in Paper storage for the "EK" and "BP" entries. When both are absent and a network is
 * up, callvolly posts S_id and AppController.AppType to AppController.DetailUrl, stores the
 * returned pass and basepath, then moves on. If either entry is already present, changeScreen
 * opens MainActivity after three seconds. With no network, or when the request fails,
 * showNetworkDialog offers Exit or Wi-Fi settings, and coming back from settings recreates the
 * activity so the whole check runs again.
 */
package com.melrorio.book.jeenahotoaisy.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.melrorio.book.jeenahotoaisy.Controller.AppController;
import com.melrorio.book.jeenahotoaisy.MainActivity;
import com.melrorio.book.jeenahotoaisy.R;

import io.paperdb.Paper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Base64 SHA digest of the signing certificate, set in onCreate and later sent as the "pass"
     * form field.
     */
    String S_id ;
    /**
     * Kept as a field so the Retry listener can cancel the dialog that showNetworkDialog built.
     */
    Dialog alert_builder4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // Paper has to be initialised before the book() reads below and before callvolly writes
        // the fetched values.
        Paper.init(SplashActivity.this);
        // Replaces the default external-storage folder with a cache-dir path, so ImagUtil's page
        // paths, which are built from folderPath, point here once this has run.
        AppController.folderPath = getApplicationContext().getCacheDir() + "/jeena/";
        MessageDigest md = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // A new digest is created for each signature, so when there are several certificates
            // only the last one's bytes are hashed.
            for (Signature signature : info.signatures) {
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // Base64.DEFAULT output ends with a line break, so the logged value still carries it; it
        // is stripped of \n and \r only just before the request.
        S_id = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        Log.e("SID",S_id);
        String password = Paper.book().read("EK",null);
        String getbasepath = Paper.book().read("BP",null);
        // The request is made only when neither value is stored; if either one is present, the app
        // goes straight on with what is cached.
        if (password == null && getbasepath == null){
            // A network that is still connecting also counts here, so the request can still fail;
            // the error listener then shows the same dialog.
            if(isNetworkAvailable(SplashActivity.this)){
                S_id = S_id.replace("\n", "").replace("\r", "");
                callvolly(S_id, AppController.AppType);
            }
            else{
                showNetworkDialog();
            }
        }
        else {
            changeScreen();

        }
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread both from
     * onCreate and from the Volley callback. Calling finish after startActivity removes the splash
     * from the back stack, so Back in MainActivity does not return here.
     */
    private void changeScreen() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this,MainActivity.class);
                startActivity(intent);
                finish();
            }
        }, 3000); // 3000 is the delayed time in milliseconds.
    }
    /**
     * Stricter than isNetworkAvailable: only an active network that is fully connected counts, not
     * one that is still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Builds a custom dialog from the downloadbuilder layout and reuses its ok and cancel buttons
     * as Exit and Retry. Each call creates a new Dialog and replaces the field.
     */
    private void showNetworkDialog() {
        alert_builder4 = new Dialog(SplashActivity.this);
        alert_builder4.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alert_builder4.setContentView(R.layout.downloadbuilder);
        alert_builder4.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView text = alert_builder4.findViewById(R.id.textView);
        TextView title = alert_builder4.findViewById(R.id.dailogtitle);
        text.setText("Make sure your internet  is connected");
        title.setText("Internet Required");
        alert_builder4.show();
        // setCancelable applies even though it is called after show(), so Back and touches outside
        // cannot dismiss the dialog; the user has to pick Exit or Retry.
        alert_builder4.setCancelable(false);

        Button okbutton = alert_builder4.findViewById(R.id.ok_btn);
        okbutton.setClickable(true);
        okbutton.setText("Exit");

        Button cancelbutton = alert_builder4.findViewById(R.id.cancel_btn);
        cancelbutton.setText("Retry");

        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashActivity.this.finish();
            }
        });


        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Retry" opens the Wi-Fi settings screen and closes this dialog; onActivityResult
                // starts the splash again on return.
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                alert_builder4.cancel();
            }
        });
    }
    /**
     * Runs for any result, including the return from Wi-Fi settings with request code 0. recreate
     * reruns onCreate, so the stored-value and network checks happen again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        recreate();
    }

    /**
     * seid is sent as "pass" and bookid as "book_id" in the POST body. Each call creates its own
     * RequestQueue.
     */
    public void callvolly(final String seid, final String bookid){
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = AppController.DetailUrl;
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mainObject = new JSONObject(response);

                            // A "false" status is only logged. Parsing continues, and if "data" is
                            // not an array, getJSONArray throws into the catch below, so nothing
                            // is stored, the screen does not change and a toast tells the user.
                            if(mainObject.getString("status").equalsIgnoreCase("false")){
                                String falseresponse = mainObject.getString("data");
                                System.out.println("falseresponse"+falseresponse);

                            }
                            // Expects "data" to be an array whose first object holds "pass" and
                            // "basepath". An empty array also throws JSONException at
                            // getJSONObject(0).
                            JSONArray list = mainObject.getJSONArray("data");
                            JSONObject j = list.getJSONObject(0);
                            String getPass = j.getString("pass");
                            String basePath = j.getString("basepath");
                            // Both values are written before changeScreen runs, so the next launch
                            // finds them and skips the request.
                            Paper.book().write("BP", basePath);
                            Paper.book().write("EK", getPass);
                            changeScreen();
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        System.out.println("Hamid");
                            Toast.makeText(SplashActivity.this, "Book details could not be loaded", Toast.LENGTH_LONG).show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, such as a timeout, an HTTP error status or no connection,
                // reopens the network dialog.
                showNetworkDialog();
            }
        })
        {
            // Volley calls this to build the form-encoded POST body.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("pass", seid);
                params.put("book_id", bookid);

                return params;
            }
        };
        queue.add(stringRequest);

    }
}
