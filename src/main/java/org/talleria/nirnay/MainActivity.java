/*
 * Hosts the app's navigation drawer and swaps the chosen screen's fragment into content_frame. It
 * also keeps the stored calendar data in step with a SOAP web service. A silent sync runs on every
 * creation, and a visible one runs when the settings item is picked. Both go through
 * checkNetworkAndSync, which reads the syncRequested and networkConnected flags the caller sets
 * first and starts SyncCalendarTask when a network is up. The task re-downloads each year whose
 * change stamp differs from the stored one, and reports the outcome only for a user-requested
 * sync. The back key closes the drawer, or needs a second press within two seconds to finish.
 */
package org.talleria.nirnay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import org.talleria.nirnay.utils.CalendarDbAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    Menu menu;
    Toolbar toolbar;
    /**
     * Set to 1 once a network is seen and never cleared here, so the settings item resets it to 0
     * before each manual check.
     */
    private int networkConnected = 0;
    /**
     * 1 marks a sync the user asked for, which gets a progress dialog, a result alert and a
     * no-network toast; 0 runs silently.
     */
    private int syncRequested = 0;
    Boolean exitPending=false;

    private void confirmExit(){
        if(exitPending) {
           finish();
        }
        else{
            Toast.makeText(MainActivity.this, R.string.msg_confirm_exit, Toast.LENGTH_SHORT).show();
            exitPending=true;
            // The Handler runs on the main thread, so the flag is only touched there. Example:
            // back at 0 s shows the toast and back again at 1.5 s finishes, but a second press at
            // 2.5 s just shows the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    exitPending=false;
                }
            }, 2000L);
        }
    }

    private void checkNetworkAndSync()
    {
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if(connManager != null){
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // A network that is still connecting counts too, so the task may start before the link
            // works; its calls then fail and the result is a failed sync.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting() )
            {
                networkConnected = 1;
                new SyncCalendarTask().execute();
            }
            // Only a user-requested sync hears about missing connectivity; the silent sync at
            // startup stays quiet.
            if(networkConnected==0 && syncRequested==1){
                Toast.makeText(MainActivity.this,"No Internet Connectivity",Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            if(syncRequested==1)
                Toast.makeText(MainActivity.this,"No Internet Connectivity",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * AsyncTask instances run only once, so each sync creates a new task. Its fields hold the
     * service endpoint and per-run state.
     */
    private final class SyncCalendarTask extends AsyncTask
    {
        String serviceUrl       = "https://www.talleria.org/services/dailysatsangios.asmx";
        String soapAction;
        String responseText;
        String namespace        = "http://tempuri.org/";
        String methodName       = "CheckCalendaryear";

        SoapObject soapRequest = null;
        SoapSerializationEnvelope envelope;
        HttpTransportSE transport;

        ProgressDialog progressDialog;
        AlertDialog.Builder alertBuilder;

        /**
         * Asks the service for the list of years with their change stamps. For each year not
         * stored with that exact stamp, it deletes the old year and about text, downloads the
         * year, stores it with the stamp, and then re-fetches the about text. Years handled before
         * a failure stay stored, so a later sync only repeats the ones still missing or stale.
         */
        private Boolean syncCalendarYears()
        {
            // False once the check, a year's download or the about text fails.
            Boolean synced = true;
            try{
                soapAction  = namespace + methodName;
                soapRequest = new SoapObject(namespace, methodName);

                try{

                    envelope                = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    envelope.dotNet         = true;
                    envelope.bodyOut        = soapRequest;

                    transport               = new HttpTransportSE(serviceUrl);
                    transport.call(soapAction, envelope);

                    // The response is expected to be a JSON array of objects with year and
                    // changeutc strings; a parse error lands in the outer catch.
                    responseText            = envelope.getResponse().toString();

                    JSONArray temp      = new JSONArray(responseText);

                    for(int i=0; i < temp.length(); i++) {

                        JSONObject obj      = temp.getJSONObject(i);
                        String   year       = obj.getString("year");
                        String   changeutc  = obj.getString("changeutc");

                        // Each lookup opens its own adapter and closes its database right after,
                        // so no connection stays open across the network calls below.
                        CalendarDbAdapter calendarDbAdapter = new CalendarDbAdapter(MainActivity.this);
                        calendarDbAdapter.open();
                        String existingRow = calendarDbAdapter.getCalDataId(year,changeutc);
                        calendarDbAdapter.database.close();

                        // An empty id means no row has this year with this change stamp, so the
                        // year is new or has changed on the server. Example: if 2024 is stored
                        // with stamp A and the service now sends stamp B, the row is not found and
                        // 2024 is refreshed.
                        if(existingRow.isEmpty())
                        {
                            calendarDbAdapter.open();
                            // The old data is deleted before the download. If the download then
                            // fails, the year stays absent, which keeps it unmatched so the next
                            // sync tries it again.
                            calendarDbAdapter.deleteCalDataByYear(year);
                            calendarDbAdapter.deleteAboutUs();
                            calendarDbAdapter.database.close();

                            try{
                                //Get the calendar data of the year
                                String soapAction2  = namespace + "GetCalendaryear";
                                SoapObject request = new SoapObject("http://tempuri.org/", "GetCalendaryear");
                                PropertyInfo pi2 = new PropertyInfo();
                                pi2.name = "yr";
                                pi2.setValue(year);
                                request.addProperty(pi2);

                                try{
                                    SoapSerializationEnvelope envelope2 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                    envelope2.dotNet = true;
                                    envelope2.bodyOut = request;

                                    HttpTransportSE transport2 = new HttpTransportSE("https://www.talleria.org/services/dailysatsangios.asmx");
                                    transport2.call(soapAction2, envelope2);
                                    String responseText2 = envelope2.getResponse().toString();

                                    CalendarDbAdapter calendarDbAdapter2 = new CalendarDbAdapter(MainActivity.this);
                                    calendarDbAdapter2.open();
                                    // Storing the stamp with the data is what lets the next check
                                    // find this row and skip the year.
                                    calendarDbAdapter2.insertCalData(year,changeutc,responseText2);
                                    calendarDbAdapter2.database.close();
                                }
                                catch(Exception ex){
                                    System.out.println("Soap Exception---->>>"+ ex.toString());
                                    // The about data is only fetched after a successful year download
                                    synced = false;
                                    continue;
                                }

                            }
                            catch(Exception ex1){
                                synced = false;
                                continue;
                            }

                            try{
                                //Get the about version data
                                String soapAction2  = namespace + "getAboutNirnay_withVersion";
                                SoapObject request = new SoapObject("http://tempuri.org/", "getAboutNirnay_withVersion");
                                PropertyInfo pi2 = new PropertyInfo();
                                pi2.name = "d";
                                // The same fixed value is sent as parameter d on every call.
                                pi2.setValue("1-1.1.4");
                                request.addProperty(pi2);

                                try{
                                    SoapSerializationEnvelope envelope2 = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                                    envelope2.dotNet = true;
                                    envelope2.bodyOut = request;

                                    HttpTransportSE transport2 = new HttpTransportSE("https://www.talleria.org/services/dailysatsangios.asmx");
                                    transport2.call(soapAction2, envelope2);
                                    String responseText2 = envelope2.getResponse().toString();

                                    CalendarDbAdapter calendarDbAdapter2 = new CalendarDbAdapter(MainActivity.this);
                                    calendarDbAdapter2.open();
                                    // This runs once per refreshed year, so with several refreshed
                                    // years the about text is fetched and stored again each time.
                                    calendarDbAdapter2.insertAboutUs(responseText2);
                                    calendarDbAdapter2.database.close();
                                }
                                catch(Exception ex){
                                    System.out.println("Soap Exception---->>>"+ ex.toString());
                                    synced = false;
                                }

                            }
                            catch(Exception ex1){}
                        }
                    }
                }
                catch(Exception ex){
                    // Reached when the year check, its JSON or a database step fails. The
                    // remaining years are not processed, but those already stored stay.
                    System.out.println("Soap Exception---->>>"+ ex.toString());
                    synced = false;
                }
            }
            catch(Exception e){}
            // onPostExecute tells the user whether the sync succeeded.
            return synced;
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Runs off the main thread; the Boolean result reaches onPostExecute as an Object.
            return syncCalendarYears();
        }

        @Override
        protected final void onPreExecute() {
            // The dialog is only shown for a user-requested sync. onPostExecute answers only when
            // this task made the dialog, since the flag may change while a silent sync runs.
            if(syncRequested == 1){
                progressDialog = new ProgressDialog(MainActivity.this, R.style.MyDialogTheme);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if(syncRequested == 1 && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            // Each task has its own builder, so a task shows the result alert at most once.
            if (alertBuilder == null) {
                if (Build.VERSION.SDK_INT >= 21) {
                    // The second argument selects the dialog theme, and it differs by API level.
                    alertBuilder = new android.app.AlertDialog.Builder(MainActivity.this, 4);
                } else {
                    alertBuilder = new android.app.AlertDialog.Builder(MainActivity.this, 2);
                }
                alertBuilder.setTitle("Sync Calendar");
                // Anything other than Boolean true, null included, gives the failure message.
                alertBuilder.setMessage(Boolean.TRUE.equals(result) ? "Your calendar is up-to-date" : "Your calendar could not be synced. Please try again later.");
                alertBuilder.setNegativeButton("Ok", null);
                alertBuilder.show();
            }
        }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only on a fresh start is the calendar item run and checked; after recreation the
        // fragment manager restores the fragment that was showing.
        if (savedInstanceState == null)
        {
            // performIdentifierAction routes through the menu's item handling, so the calendar is
            // loaded the same way as a tap.
            navigationView.getMenu().performIdentifierAction(R.id.nav_calendar, 0);
            navigationView.getMenu().getItem(0).setChecked(true);
        }
        // Runs on every creation, rotation included, so a silent sync starts each time.
        syncRequested = 0;
        checkNetworkAndSync();

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The back key is consumed so that it always goes through onBackPressed, which closes an
        // open drawer before confirmExit.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Handle navigation view item clicks here.

        android.support.v4.app.Fragment fragment = null;
        final int id = item.getItemId();
        if (id == R.id.nav_calendar) {
            fragment = new CalendarFragment();
        } else if (id == R.id.nav_muhurats) {
            fragment = new MuhuratCalendarFragment();
        } else if (id == R.id.nav_festivals) {
            fragment = new FestivalFragment2();
        } else if (id == R.id.nav_ausdays) {
            fragment = new AuspiciousDaysFragment2();
        } else if (id == R.id.nav_eclipse) {
            fragment = new EclipseFragment();
        } else if (id == R.id.nav_cholist) {
            fragment = new ChoghadiyaFragment();
        } else if (id == R.id.nav_fav) {
            fragment = new FavoriteListFragment();
        } else if(id == R.id.nav_notes){
            fragment = new NotesFragment();
        } else if(id == R.id.nav_settings){
            // The settings item starts a visible sync instead of changing the screen.
            // networkConnected is cleared so that an earlier success cannot hide the no-network
            // toast.
            networkConnected = 0;
            syncRequested = 1;
            checkNetworkAndSync();
        } else if(id == R.id.nav_about){
            fragment = new AboutFragment();
        }

        if(fragment!=null){
            // The toolbar's tab number and muhurat type views are reset before any new screen is
            // shown.
            TextView tvtabno = (TextView)toolbar.findViewById(R.id.tvtabno);
            tvtabno.setText("0");

            TextView ttType = (TextView)toolbar.findViewById(R.id.tvmuhuratType);
            ttType.setText("Marriage");
            // replace removes whatever fragment content_frame held; the commit is applied
            // asynchronously.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The drawer closes for every item, settings included.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            confirmExit();
        }
    }
}
