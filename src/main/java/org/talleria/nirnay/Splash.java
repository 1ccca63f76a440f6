/*
 * Launch screen that decides whether to open MainActivity at once or to sync with a SOAP web
 * service first. If this year's calendar row and a token saved under the current versionCode both
 * exist, it waits one second and moves on. Otherwise it checks the network and Google Play
 * Services, may request the phone-state permission to read the device id, registers for
 * GoogleCloudMessaging and reports the token, then runs CalendarCheckTask. That task refreshes
 * changed calendar years and the about text in the local database, restarts the notification
 * service and finally opens MainActivity. The token, imei and gcm fields are shared across these
 * steps, and some are written on background threads.
 */
package org.talleria.nirnay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.util.Date;
import java.util.TimeZone;

import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Splash extends Activity implements View.OnClickListener {
    protected String keySalt = "";
    /**
     * Sent as the imei parameter when the token is reported; it stays "111" when the device id
     * cannot be read.
     */
    protected String imei = "111";
    private GoogleCloudMessaging gcm = null;
    private Context appContext;
    private String token = null;
    private Button tryAgainButton;
    /**
     * Set to 1 once an active network is seen and never reset, since a retry restarts the whole
     * activity.
     */
    private int connected = 0;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        appContext = getApplicationContext();
        activity = this;

        // Joined from three fixed slices of the literal, in this order. It is used only as the
        // argument to gcm.register in registerToken.
        keySalt = "%&/@5627751256sd8KJ%5888!!!G98y/&%=?=*^%&ft4%(".substring(4, 7) +
                "%&/@5627751256sd8KJ%5888!!!G98y/&%=?=*^%&ft4%(".substring(20, 24) +
                "%&/@5627751256sd8KJ%5888!!!G98y/&%=?=*^%&ft4%(".substring(8, 12);

        //If this year's calendar data or the stored token is missing, register and check for updates

        CalendarDbAdapter mCalendarDbHelper = new CalendarDbAdapter(this);
        mCalendarDbHelper.open();
        // Looks up the stored data for the current year, passed as a decimal string. An empty
        // result means this year has not been synced yet.
        final String calData = mCalendarDbHelper.getCalDataByYear(
                String.valueOf(com.prolificinteractive.materialcalendarview.CalendarDay.today().getYear()));
        mCalendarDbHelper.dbHelper.close();

        if (calData.isEmpty()) {
            checkConnectivityAndStart();
        } else {
            // Empty both when nothing was saved and when the app's versionCode changed since
            // saving, so an app update forces registration again.
            token = getStoredRegistrationId(appContext);

            if (token.isEmpty()) {
                checkConnectivityAndStart();
            } else {
                Thread timerThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Keeps the splash visible for one second. The finally block opens
                            // MainActivity even if the sleep is interrupted, and finish removes
                            // the splash from the back stack.
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            Intent intent = new Intent(Splash.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                };
                timerThread.start();
            }
        }
    }

    private void checkConnectivityAndStart() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A connection that is still being set up counts as connected.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                //we are connected to a network
                connected = 1;

                boolean playServiceOK = true;

                // Zero is the success result; anything else stops registration for this launch.
                int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Splash.this);

                if (resultCode != 0)
                {
                    //Google Play Services is NOT available. Show appropriate error dialog

                    if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                        // For a recoverable error the library's own dialog is shown and the splash
                        // stays up; no sync starts from here.
                        GooglePlayServicesUtil.getErrorDialog(resultCode, Splash.this, 0).show();
                    } else {
                        Log.d("BNirnayNotify", "This device is not supported - Google Play Services.");
                        // An unsupported device closes the splash without opening MainActivity.
                        finish();
                    }
                    playServiceOK = false;
                }

                if (playServiceOK) {
                    gcm = GoogleCloudMessaging.getInstance(Splash.this);
                    token = getStoredRegistrationId(appContext);

                    if (token.isEmpty()) {
                        if (android.support.v4.content.ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_PHONE_STATE)
                                != PackageManager.PERMISSION_GRANTED) {
                            // Request code 0 is matched in onRequestPermissionsResult, which calls
                            // registerToken whether or not the permission is granted.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.READ_PHONE_STATE},
                                    0);
                        } else {

                            //If permission is there then funtion will be called then OR
                            //get next perission and then this will be called
                            TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            imei = tmgr.getDeviceId();

                            // The permission is already held, so the device id is read directly
                            // and registration starts right away.
                            registerToken();
                        }
                    } else {
                        // A token is stored but this year's data is missing: sync without
                        // registering again.
                        new CalendarCheckTask().execute();
                    }
                }
            }
            // A value of 0 here means there was no active network. A Play Services failure leaves
            // it at 1, so the retry screen is not shown in that case.
            if (connected == 0) {
                //we are not connected to a network
                setContentView(R.layout.notconnectivity);
                tryAgainButton = (Button) findViewById(R.id.bTryAgain);
                tryAgainButton.setOnClickListener(this);
            }
        } else {
            // Without a ConnectivityManager the same retry screen is shown.
            setContentView(R.layout.notconnectivity);
            tryAgainButton = (Button) findViewById(R.id.bTryAgain);
            tryAgainButton.setOnClickListener(this);
        }
    }

    /**
     * Reads this package's own versionCode; the checked lookup exception is rethrown as an
     * unchecked one.
     */
    private static int getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the saved token only if it was saved under the current versionCode, and an empty
     * string otherwise. The version defaults to Integer.MIN_VALUE, so a missing entry is treated
     * as a mismatch. For example, saved version 5 with current version 6 gives "".
     */
    private String getStoredRegistrationId(Context context) {
        final SharedPreferences prefs = getPreferences();
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.d("BNirnayNotify", "Registration ID not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not returned.
        int registeredVersion = prefs.getInt("7", Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.d("BNirnayNotify", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Private preferences file named after this class. registerToken writes to the same file, so
     * both the read and the write must go through this method.
     */
    private SharedPreferences getPreferences() {
        // The registration ID is persisted in shared preferences.
        return getSharedPreferences(Splash.class.getSimpleName(), MODE_PRIVATE);
    }

    /**
     * Runs registration off the main thread, stores the token with the current versionCode once
     * the service has taken it, and then always starts the calendar check.
     */
    private void registerToken() {
        new AsyncTask<Object, Void, Object>() {

            @Override
            final protected Object doInBackground(Object... params) {

                try {
                    // gcm may still be null here; it is created lazily with the application
                    // context.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(appContext);
                    }

                    // Blocking network call, run in the background; its result replaces the token
                    // field that is saved below.
                    token = gcm.register(keySalt);

                    try {
                        String NAMESPACE = "http://tempuri.org/";
                        String URL = "https://services.example/services/dailysatsangios.asmx";

                        String SOAP_ACTION_METHOD = NAMESPACE + "ManageTokenforDailySatsang";
                        // The request carries device 2, imei, token, action 98, the time zone
                        // offset and categories "9", added in that order.
                        SoapObject request = new SoapObject(NAMESPACE, "ManageTokenforDailySatsang");

                        PropertyInfo pi1 = new PropertyInfo();
                        pi1.name = "device";
                        pi1.setValue(2);
                        request.addProperty(pi1);

                        pi1 = new PropertyInfo();
                        pi1.name = "imei";
                        pi1.setValue(imei);
                        request.addProperty(pi1);

                        pi1 = new PropertyInfo();
                        pi1.name = "token";
                        pi1.setValue(token);
                        request.addProperty(pi1);

                        pi1 = new PropertyInfo();
                        pi1.name = "action";
                        pi1.setValue(98);
                        request.addProperty(pi1);

                        pi1 = new PropertyInfo();
                        pi1.name = "timezoneoffset";

                        // Offset from UTC in whole minutes at the current instant, daylight saving
                        // included. For example, 19,800,000 ms becomes 19,800 s and then 330, sent
                        // as "330"; integer division truncates.
                        pi1.setValue(String.valueOf(TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60));

                        request.addProperty(pi1);

                        pi1 = new PropertyInfo();
                        pi1.name = "categories";
                        pi1.setValue("9");
                        request.addProperty(pi1);


                        try {
                            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                            // Makes ksoap2 serialize the envelope in the form that .NET ASMX
                            // services expect.
                            envelope.dotNet = true;
                            envelope.bodyOut = request;

                            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
                            androidHttpTransport.call(SOAP_ACTION_METHOD, envelope);
                            // The response is read only to confirm that one arrived. A null
                            // response throws here and is handled as a failure.
                            envelope.getResponse().toString();

                        } catch (Exception E) {
                            System.out.println("Soap Exception---->>>" + E.toString());
                            // Returning early skips the save below, yet onPostExecute still starts
                            // the calendar check.
                            return null;
                        }

                    } catch (Exception e) {
                        Log.d("BNirnayNotify", "################# " + e.getMessage());
                        return null;
                    }

                    // The save runs only after the SOAP call above succeeded, so a failed
                    // registration is tried again on the next launch.
                    final SharedPreferences prefs = getPreferences();
                    int appVersion = getAppVersionCode(appContext);
                    Log.i("BNirnayNotify", "Saving regId on app version " + appVersion);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("registration_id", token);
                    // Saved with the token so that getStoredRegistrationId can detect an app
                    // update later.
                    editor.putInt("7", appVersion);
                    // commit writes synchronously; this code runs on the background thread.
                    editor.commit();

                } catch (Exception e) {
                    // Any other failure, such as gcm.register throwing, is swallowed and nothing
                    // is saved.
                    new StringBuilder("Error :").append(e.getMessage());
                }

                return null;
            }

            @Override
            final protected void onPostExecute(final Object msg) {
                // Starts only after doInBackground returns, so the calendar check never overlaps
                // the registration request.
                CalendarCheckTask mCalendarCheckTask = new CalendarCheckTask();
                mCalendarCheckTask.execute();
            }


        }.execute(null, null, null);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bTryAgain) {
            finish();
            // Finishing and relaunching the same intent reruns onCreate, which repeats every check
            // from the start.
            startActivity(getIntent());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 0 is handled. A denied or cancelled request leaves imei at "111", and
        // a granted one that yields a null device id is reset to "111" as well.
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    //IMEI
                    imei = telephonyManager.getDeviceId();
                    if (imei == null) {
                        imei = "111";
                    }
                }
                registerToken();
            }
        }
    }


    /**
     * Raw AsyncTask whose fields hold the outer request state. The nested fetches declare locals
     * with the same names, which shadow these fields.
     */
    private final class CalendarCheckTask extends AsyncTask {

        String METHOD_NAME;
        String SOAP_ACTION;
        String NAMESPACE = "http://tempuri.org/";
        String URL = "https://services.example/services/dailysatsangios.asmx";

        SoapObject request = null;

        ProgressDialog progressDialog;
        String responseText;
        SoapSerializationEnvelope envelope;
        HttpTransportSE transport;


        private CalendarCheckTask() {
            METHOD_NAME = "CheckCalendaryear";
        }


        /**
         * Calls CheckCalendaryear without parameters and reads the reply as a JSON array of
         * objects carrying year and changeutc. For each year whose pair is not stored locally, it
         * deletes that year's data and the about text, then downloads the year with
         * GetCalendaryear. Only if that download succeeds does it fetch the about text. The method
         * always returns null; every exception is caught and either logged or ignored.
         */
        private Boolean checkCalendarYear() {

            try {

                SOAP_ACTION = NAMESPACE + METHOD_NAME;

                request = new SoapObject(NAMESPACE, METHOD_NAME);

                try {
                    envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet = true;
                    envelope.bodyOut = request;
                    transport = new HttpTransportSE(URL);
                    transport.call(SOAP_ACTION, envelope);
                    Object response = envelope.getResponse();
                    responseText = response.toString();


                    JSONArray calDataArray = new JSONArray(responseText);
                    Boolean notificationChanged = false;

                    for (int i = 0; i < calDataArray.length(); i++) {
                        // getting the data at particular index position.
                        JSONObject calData = calDataArray.getJSONObject(i);

                        String year = calData.getString("year");
                        String changeUtc = calData.getString("changeutc");

                        CalendarDbAdapter mDbHelper = new CalendarDbAdapter(Splash.this);
                        mDbHelper.open();
                        // An empty id means the stored copy of that year is missing or carries a
                        // different changeutc.
                        final String rowId = mDbHelper.getCalDataId(year, changeUtc);
                        mDbHelper.dbHelper.close();

                        if (rowId.isEmpty()) {
                            mDbHelper.open();
                            mDbHelper.deleteCalDataByYear(year);
                            // The about text is cleared for any outdated year and is written back
                            // only by the second fetch below.
                            mDbHelper.deleteAboutUs();
                            mDbHelper.dbHelper.close();

                            // The about text is only fetched when the calendar data was saved
                            fetchData:
                            {
                                try {
                                    String METHOD_NAME = "GetCalendaryear";
                                    String NAMESPACE = "http://tempuri.org/";
                                    String URL = "https://services.example/services/dailysatsangios.asmx";

                                    String SOAP_ACTION = NAMESPACE + METHOD_NAME;
                                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                                    PropertyInfo pi = new PropertyInfo();
                                    pi.name = "yr";
                                    pi.setValue(year);
                                    request.addProperty(pi);

                                    try {
                                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                        envelope.dotNet = true;
                                        envelope.bodyOut = request;
                                        HttpTransportSE transport = new HttpTransportSE(URL);
                                        transport.call(SOAP_ACTION, envelope);
                                        Object result = envelope.getResponse();

                                        CalendarDbAdapter mCalendarDbHelper_finalData = new CalendarDbAdapter(Splash.this);
                                        mCalendarDbHelper_finalData.open();
                                        // Stores the raw response text with its year and
                                        // changeutc, so the next check finds this pair and skips
                                        // it.
                                        mCalendarDbHelper_finalData.insertCalData(year, changeUtc, result.toString());
                                        mCalendarDbHelper_finalData.dbHelper.close();

                                    } catch (Exception E) {
                                        System.out.println("Soap Exception---->>>" + E.toString());
                                        break fetchData;
                                    }

                                } catch (Exception e) {
                                    break fetchData;
                                }

                                try {

                                    String METHOD_NAME = "getAboutNirnay_withVersion";
                                    String NAMESPACE = "http://tempuri.org/";
                                    String URL = "https://services.example/services/dailysatsangios.asmx";

                                    String SOAP_ACTION = NAMESPACE + METHOD_NAME;

                                    SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

                                    PropertyInfo pi = new PropertyInfo();
                                    pi.name = "d";
                                    pi.setValue("1-1.1.4");
                                    request.addProperty(pi);

                                    try {
                                        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                        envelope.dotNet = true;
                                        envelope.bodyOut = request;
                                        HttpTransportSE transport = new HttpTransportSE(URL);
                                        transport.call(SOAP_ACTION, envelope);
                                        Object aboutResponse = envelope.getResponse();
                                        String responseText = aboutResponse.toString();

                                        CalendarDbAdapter mCalendarDbHelper = new CalendarDbAdapter(Splash.this);
                                        mCalendarDbHelper.open();
                                        mCalendarDbHelper.insertAboutUs(responseText);
                                        mCalendarDbHelper.dbHelper.close();

                                    } catch (Exception E) {
                                        System.out.println("Soap Exception---->>>" + E.toString());
                                    }

                                } catch (Exception e) {

                                }
                            }
                        }

                        // Set after every array entry, whether or not it was refreshed, so any
                        // non-empty reply restarts the service.
                        notificationChanged = true;
                    }

                    if (notificationChanged == true) {
                        //Update notification
                        Intent service = new Intent(Splash.this, BapsNirnayService.class);
                        stopService(service);
                        startService(service);

                        ComponentName receiver = new ComponentName(Splash.this, StartMyServiceAtBootReciever.class);
                        PackageManager pm = getPackageManager();
                        // Enables the boot receiver component, a setting the package manager keeps
                        // across restarts; DONT_KILL_APP keeps this process running.
                        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }


                } catch (Exception E) {
                    // A network or JSON error ends the loop early; years already processed keep
                    // their saved rows.
                    System.out.println("Soap Exception---->>>" + E.toString());
                }

            } catch (Exception e) {

            }

            return null;
        }

        @Override
        final protected Object doInBackground(Object[] params) {
            // The result is always null, and onPostExecute ignores it.
            return checkCalendarYear();
        }

        @Override
        final protected void onPostExecute(Object result) {
            // progressDialog is created in onPreExecute, which runs on the main thread before
            // doInBackground.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Intent intent = new Intent(Splash.this, MainActivity.class);
            startActivity(intent);
            // Finishing here keeps the Back button from returning to the splash.
            finish();
        }

        @Override
        final protected void onPreExecute() {
            progressDialog = new ProgressDialog(Splash.this, R.style.MyDialogTheme);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot dismiss the spinner while the sync runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }


    }
}
