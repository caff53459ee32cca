/*
 * Runs the launch screen: it fades in the logo, loads the license, run count and server address,
 * then decides where to go next. Once the stored run count exceeds 3, it counts toward a password
 * interval and may block the license offline at each multiple of it. When a connectivity probe
 * succeeds, it also checks for an update over FTP and posts a license check through CallAPI. This
 * file starts MainActivity only from start(), which requires the stored license status to be
 * "active" and writes back a higher run count; a "notActive" license leads to ActivationActivity
 * after three seconds instead. The license object, the indicator view and the "License" and
 * "AppStatistic" preference files are the state these paths share.
 */
package fenronor.vrpult;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * Result of the connectivity probe taken in onCreate; it stays false when the run count is 3
     * or less, because the probe is skipped then.
     */
    private boolean serverIsOnline = false;
    private boolean checkingLicense = false;
    ImageView license_status;
    TextView welcomingText;
    TextView licNumText;
    /**
     * Run count read from the "AppStatistic" preferences, 1 when absent; it is written back one
     * higher only when start() moves on to MainActivity.
     */
    int runCounter;
    FileWorkHelper fwh;
    License license;
    String SERVER_URL;

    //show fenronor App logo at start and lauch MainActivity after some timeout

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        hideSystemUI();
        fwh = new FileWorkHelper("/storage/emulated/0/360Content/");
        fwh.WriteLog("Enter to activity: " + this.getClass().getSimpleName());
        license_status = (ImageView) findViewById(R.id.license_status);
        welcomingText = (TextView) findViewById(R.id.welcoming_text);
        licNumText = (TextView) findViewById(R.id.lic_num_text);

        showLogo();
        // LoadData must run first, because the lines below read license, SERVER_URL and
        // runCounter, which it fills.
        LoadData();
        welcomingText.setText(license.getWelcomeText());
        licNumText.setText(String.valueOf(license.getLicenseNumber()));
        // PPTesterVersion is set to true at its declaration, which runs before onCreate, so as
        // written the device tag gets "1" appended instead of the license number.
        if(PPTesterVersion){
            Datagram.fromDevice += "1";
        }else Datagram.fromDevice += license.getLicenseNumber();
        final StartActivity activity = this;
        Notifications notifications = new Notifications(this,this);
        // A run count of 3 or less skips the whole renewal warning, offline block and online
        // check.
        if(runCounter > 3){
            // The toast shows how many launches remain once five or fewer are left; before the
            // first interval that is interval minus count, so interval 50 and count 46 give 4.
            if(runCounter < license.getPasswordInterval()){
                if(license.getPasswordInterval() - runCounter <= 5)
                    Toast.makeText(this,"Требуется обновление лицензии - подключите интернет через " + (license.getPasswordInterval() - runCounter) + " запусков",Toast.LENGTH_LONG).show();
                }else {
                // Past the first interval, integer division reduces the count modulo the interval:
                // interval 50 and count 147 give 147/50=2, 2*50=100, 147-100=47, and 50-47=3
                // launches left. An exact multiple leaves a remainder of 0, which gives 50 and so
                // no toast.
                if(license.getPasswordInterval() - (runCounter - (Integer.valueOf(runCounter / license.getPasswordInterval()) * license.getPasswordInterval())) <= 5)
                    Toast.makeText(this,"Требуется обновление лицензии - подключите интернет через " + (license.getPasswordInterval() - (runCounter - (Integer.valueOf(runCounter / license.getPasswordInterval()) * license.getPasswordInterval()))) + " запусков",Toast.LENGTH_LONG).show();

            }
            // A count that is an exact multiple of the interval (50, 100, ...) blocks the license
            // offline before any online check; a zero interval would make this modulo and the
            // divisions above throw ArithmeticException.
            if(runCounter % license.getPasswordInterval()== 0){
                blockLicenseOffline();
            }
            serverIsOnline = InternetConnectionCheck();
            if(serverIsOnline){
                // CheckUpdate works in the background and calls start() when no newer release is
                // found or the user declines; start() goes on only if the stored status is
                // "active".
                CheckUpdate(this);
                notifications.CheckingLicenseNotification();
                license.setLicenseStatus("checking");
                // Context.getDrawable(int) exists from API 21, so the indicator colour only
                // changes on Lollipop and newer, here and in every similar check below.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    license_status.setBackground(getDrawable(R.drawable.vacation_circule));
                }
                JSONObject jsonPost = new JSONObject();
                try {
                    jsonPost.put("request_type", "checkLicense");
                    jsonPost.put("licenseNumber", license.getLicenseNumber());
                    // The JSON body is posted asynchronously to SERVER_URL; if a put throws
                    // JSONException the error is only printed and no request is sent.
                    new CallAPI(this, RequsetName.CHECKLIC).execute(SERVER_URL, jsonPost.toString(), "", "", "POST");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only "active" and "notActive" schedule a move after 3 seconds; "checking",
        // "offlineBlock" or any other status leaves the screen waiting for CheckResult or the
        // update dialog.
        if(license.getLicenseStatus().equals("active")){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                license_status.setBackground(getDrawable(R.drawable.green_circule));
            }
            // Timer runs the task on its own background thread after 3000 ms, not on the UI
            // thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    start();
                }
            }, 3000);
        }else if(license.getLicenseStatus().equals("notActive")){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                license_status.setBackground(getDrawable(R.drawable.red_circule));
            }
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Finishing this activity after opening ActivationActivity keeps back
                    // navigation from returning to the launch screen.
                    Intent k = new Intent(activity, ActivationActivity.class);
                    startActivity(k);
                    finish();
                }
            }, 3000);
        }else if(license.getLicenseStatus().equals("checking")){

        }

    }
    boolean PPTesterVersion = true;
    /**
     * Asks PackageManager for the package's info; the NameNotFoundException thrown for an unknown
     * package becomes false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * Stores "offlineBlock" in the "License" preferences and on the license object and turns the
     * indicator yellow, so start() refuses to continue until a later result stores "active".
     * Exceptions are printed and swallowed.
     */
    void blockLicenseOffline() {
        try {

            SharedPreferences settings = getSharedPreferences("License", MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putString("LicenseStatus", "offlineBlock");
            prefEditor.apply();
            license.setLicenseStatus("offlineBlock");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                license_status.setBackground(getDrawable(R.drawable.yellow_circule));
            }

        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Opens a connection to a public web address on a separate thread, because Android throws
     * NetworkOnMainThreadException for network calls on the main thread, and waits by polling
     * isAlive in an empty loop, so the caller does not go on until the attempt ends. The
     * one-element array lets the anonymous Runnable write into a local that must be effectively
     * final; any exception gives false.
     */
    boolean InternetConnectionCheck() {

        final boolean[] isConnect = {false};
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL("https://www.google.com");
                    URLConnection urlc = url.openConnection();
                    urlc.connect();
                    isConnect[0] = true;
                    System.out.println("Connection Successful");
                } catch (Exception e1) {
                    isConnect[0] = false;
                    System.out.println("Internet Not Connected");
                }
            }
        };

        Thread t = new Thread(r);

        t.start();
        while (t.isAlive()) {

        }
        return isConnect[0];
    }
    /**
     * Stores runCounter + 1 without changing runCounter, so two calls in one launch store the same
     * value.
     */
    void SaveData() {

        SharedPreferences settings = getSharedPreferences("AppStatistic", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt("RunCount", runCounter + 1);
        prefEditor.apply();
    }

    //Hide status bar and control buttons
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUI();
    }

    /**
     * License.getInstance, getServerUrl and Settings.LoadSettings all receive this activity as
     * context; a missing run count reads as 1.
     */
    void LoadData() {
        license = License.getInstance(this);
        SERVER_URL = License.getServerUrl(this);
        Settings.LoadSettings(this);
        SharedPreferences settings = getSharedPreferences("AppStatistic", MODE_PRIVATE);
        runCounter = settings.getInt("RunCount", 1);
    }

    /**
     * Immersive sticky mode hides the status and navigation bars, which come back briefly after a
     * swipe; onWindowFocusChanged applies the flags again whenever focus returns.
     */
    private void hideSystemUI() {
        final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    void showLogo(){
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        final View content = findViewById(R.id.logo);
        content.startAnimation(animation);
    }

    /**
     * Handles a license check result: "-1" stores "block" and shows yellow, "1" stores "active",
     * shows green and calls start(), and any other string is ignored. Because apply() updates the
     * in-memory preferences at once, start() reads the "active" just written.
     */
    public void CheckResult(String result) {
        switch (result){
            case "-1":
                try {
                    SharedPreferences settings = getSharedPreferences("License", MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = settings.edit();
                    prefEditor.putString("LicenseStatus", "block");
                    prefEditor.apply();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        license_status.setBackground(getDrawable(R.drawable.yellow_circule));
                    }
                }catch (Exception e){e.printStackTrace();}
                break;
            case "1":
                SharedPreferences settings = getSharedPreferences("License", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putString("LicenseStatus", "active");
                prefEditor.apply();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    license_status.setBackground(getDrawable(R.drawable.green_circule));
                }
                start();
                break;
        }
    }
    /**
     * Reads the stored "LicenseStatus" (default "notActive") rather than the license object. It is
     * called from the timer, the update dialog and CheckResult; each call that passes the check
     * saves the run count, opens MainActivity and finishes this activity.
     */
    void start(){
        if (!getSharedPreferences("License", MODE_PRIVATE).getString("LicenseStatus", "notActive").equals("active")) return;
        SaveData();
        Intent i = new Intent(StartActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }
    private File saveFile;
    /**
     * Fixed download path; CheckUpdate and updateToNewVersion each delete any file already there
     * before they start.
     */
    String localPathToNewVersion = "/storage/emulated/0/vrpult.apk";
    /**
     * Deletes any earlier download, then fetches a listing string from FTPClients in the
     * background. If that string contains FTPClients.ThisVersion, "" is returned; otherwise the
     * whole string is treated as the newest release, shown in the dialog and used as the remote
     * file name. An exception also yields "", so a failed check goes on to start().
     */
    public void CheckUpdate(final Context context) {
        saveFile =new File(localPathToNewVersion);
        new AsyncTask<Void, Void, String>() {
            protected void onPreExecute() {}
            protected String doInBackground(Void... params) {
                try {
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                    FTPClients ftp = new FTPClients(localPathToNewVersion);
                    String latest = ftp.files_list();
                    if (latest.contains(FTPClients.ThisVersion)){
                    }else {
                        return latest;
                    }
                } catch (Exception e) {e.getStackTrace();}
                return "";
            }
            // Runs on the UI thread, which the dialog needs; the positive button downloads the
            // release without calling start(), while the negative button or cancelling the dialog
            // calls start().
            protected void onPostExecute(final String result) {
                if (!result.equals("")) {

                    AlertDialog.Builder a_builder = new AlertDialog.Builder(context);
                    a_builder.setTitle("Обновления");
                    a_builder.setMessage("Обновиься до версии " + result);
                    a_builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateToNewVersion(context, result);
                        }
                    });
                    a_builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            start();
                        }
                    });
                    a_builder.setCancelable(true);
                    a_builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            start();
                        }
                    });
                    a_builder.show();
                }else start();
            }
        }.execute();
        }
        /**
         * Downloads the named release from the releases folder through FTPClients into
         * localPathToNewVersion in the background, then passes the file to install_apk; exceptions
         * are printed and reported as false.
         */
        void updateToNewVersion(final Context context, final String file){
            saveFile = new File(localPathToNewVersion);
            new AsyncTask<Void, Void, Boolean>() {
                protected void onPreExecute() {
                    Toast.makeText(context, "Start downloading", Toast.LENGTH_LONG).show();
                }
                protected Boolean doInBackground(Void... params) {
                    try {
                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        FTPClients ftp = new FTPClients(localPathToNewVersion, "/FENRONOR/vrpult_releases/" + file);
                        return ftp.Download();
                    } catch (Exception e) {e.printStackTrace();}
                    return false;
                }
                protected void onPostExecute(Boolean downloaded) {
                    // A failed download is told as such, and nothing is installed.
                    if (!downloaded) {
                        Toast.makeText(context,"Download failed",Toast.LENGTH_LONG).show();
                        return;
                    }

                    Toast.makeText(context,"done",Toast.LENGTH_LONG).show();
                    install_apk(saveFile);
                    Toast.makeText(context,"done",Toast.LENGTH_LONG).show();
                }
            }.execute();
    }
    /**
     * Starts the system installer only for an existing file whose name ends in "apk" and whose
     * package name and signing certificates match this app, and returns true once the intent is
     * sent. Anything else, including an exception from the checks or from startActivity, gives
     * false.
     */
    boolean install_apk(File saveAPK) {
        try{
            if(saveAPK.exists()) {
                // Pattern.quote is needed because split takes a regex, in which a bare dot matches
                // any character; "vrpult.apk" splits into ["vrpult", "apk"], and only the last
                // part is compared.
                String[] name = saveAPK.getName().split(Pattern.quote("."));
                if(name[name.length-1].equals("apk") && hasOwnSignature(saveAPK)) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        Uri apkUri = getFileUri(this, saveAPK);
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(apkUri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                    else {
                        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                        promptInstall.setDataAndType(Uri.fromFile(saveAPK), "application/vnd.android.package-archive");
                        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(promptInstall);
                    }
                    return true;
                }
            }
            return false;
        }catch(Exception e) {e.printStackTrace();}
        return false;
    }

    /**
     * Reads the archive's package name and signatures without installing it and rejects the file
     * if either is missing or the name differs from this app's. The two signature arrays are
     * compared as sets, so order and repeated entries do not matter; an empty own list or a failed
     * lookup gives false.
     */
    private boolean hasOwnSignature(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) return false;
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

     /**
      * The authority is the package name plus ".fileprovider" and must match a FileProvider
      * declared for the app; otherwise getUriForFile throws IllegalArgumentException, which
      * install_apk catches.
      */
     Uri getFileUri(Context context, File saveAPK) {
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", saveAPK);
    }
}
