/*
 * Shows a list of users returned by the server for the current device, location and search filter,
 * and checks the server every 18 seconds for incoming contact requests and replies. onCreate
 * starts LoadAllUsers, which builds the rows on a background thread and attaches the adapter in
 * onPostExecute. A Handler repeatedly posts the runnable, which launches ControlMessage and
 * ControlRisposta; the first of these that finds an entry stops the polling, opens the matching
 * screen and finishes this one. Tapping a row also stops the polling, then opens dettaglio_utente
 * and hands it the chosen user through that class's static fields.
 */
package it.dravoria.fastdating;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.dravoria.fastdating.Adapter.CustomAdapter_puntate;
import it.dravoria.fastdating.Adapter.Puntate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cerca extends AppCompatActivity {

    /**
     * Id of the single menu item added in onCreateOptionsMenu; onOptionsItemSelected matches it to
     * close the screen.
     */
    private static final int EXIT_APP_ID = Menu.FIRST;
    private ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    JSONParser jsonParser = new JSONParser();
    /**
     * LoadAllUsers queries this endpoint with the device token, latitude, longitude and search
     * value from globale.
     */
    private static String url_all_users = "https://www.app-server.example/android/fastdating/get_all_users_distance_ricerca.php";
    private static String url_control_message = "https://www.app-server.example/android/fastdating/control_message.php";
    private static String url_control_risposta = "https://www.app-server.example/android/fastdating/control_risposta.php";
    /**
     * Base address of user photos; LoadAllUsers builds each photo address as this base, the
     * trimmed device token and ".png".
     */
    private static String url_web_photo = "https://www.app-server.example/android/fastdating/photousers/";
    /**
     * Base address of placeholder pictures, used when a user's photo is absent or no larger than
     * 20000 bytes.
     */
    private static String url_web_photo_sample = "https://www.app-server.example/android/fastdating/sample/";

    // JSON Node names
    private static final String TAG_USERS = "users";
    private static final String TAG_SUCCESS = "success";

    // users JSONArray
    JSONArray users = null;
    /**
     * Shared by both polling tasks; each one overwrites it with the array from its own response.
     */
    JSONArray messaggio = null;

    /**
     * LoadAllUsers builds this on a background thread and attaches it to the list only in
     * onPostExecute; it stays null if no load has succeeded, and the click listener reads rows
     * back from it.
     */
    CustomAdapter_puntate adapter_puntate;
    ListView listView_puntate;
    /**
     * These video_* fields are per-row scratch values: each loop iteration in LoadAllUsers
     * overwrites them before building that row's Puntate.
     */
    String video_objectId = "";
    String video_data = "";
    String video_titolo = "";
    String video_sottotitolo = "";
    String video_durata = "";
    String video_foto = "";
    String video_video = "";
    String ricerca = "";
    /**
     * Holds the id of the first message found by the most recent polling task that found one.
     */
    String objectId;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created when the activity is constructed on the main thread, so the posted runnable runs on
     * the main thread; the network work happens only inside the AsyncTasks it starts.
     */
    private Handler handler = new Handler();

    /**
     * Delay in milliseconds used both for the first poll and between polls: 18000 ms is 18
     * seconds.
     */
    private Integer time_delay = 18000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list load starts first, then the click listener is attached, and the first poll is
        // scheduled last. The runnable field is set when the activity is constructed, so it
        // already exists when it is posted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cerca);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // metrica schermata
        Bundle bundle =new Bundle();
        // Screen-view analytics event tagged with item id "2" and this screen's title.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getTitle().toString());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "schermata ricerca");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);


        // Get listview
        listView_puntate = findViewById(R.id.list_ricette_video);

        // carico i dati
        new LoadAllUsers().execute();

        listView_puntate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String item = adapter_puntate.getItem(position).getObjectId_video();

                String distanza = adapter_puntate.getItem(position).getVideo_durata();

                Log.e("myapp", "object:" + item);

                // Rimuove il gestore eseguibile quando si passa a un'altra schermata
                handler.removeCallbacks(runnable);

                // Starting new intent
                Intent i = new Intent(cerca.this,
                        dettaglio_utente.class);
                startActivity(i);

                // dettaglio_utente reads its target from these static fields and not from intent
                // extras. It uses objectId as the deviceToken in its lookup and shows distanza as
                // text.
                dettaglio_utente.objectId = item;
                dettaglio_utente.distanza= distanza;
                // Finishing removes the list from the back stack; dettaglio_utente's buttons start
                // a fresh cerca, which reloads the list and restarts polling.
                finish();

            }
        });


        // eseguo il metodo
        handler.postDelayed(runnable, time_delay);
    }

    /**
     * Removing the callback keeps the Handler from running the polling runnable again after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Rimuove il gestore eseguibile quando la schermata viene chiusa
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    // inizio pulsanti menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The exit item is added after the default menu, and the result of the superclass call is
        // returned unchanged.
        menu.add(0, EXIT_APP_ID, 0, R.string.exit);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Polling is stopped before finishing, so no further checks are posted for this
            // screen.
            case EXIT_APP_ID:
                // Rimuove il gestore eseguibile quando si passa a un'altra schermata
                handler.removeCallbacks(runnable);
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // inizio ascolto per messaggi
    private Runnable runnable = new Runnable() {

        // Starts both checks and then re-posts itself, so polling repeats every time_delay until
        // some path calls removeCallbacks. execute() queues both tasks on AsyncTask's default
        // serial executor, so the message check runs before the reply check.
        public void run() {

            new ControlMessage().execute();
            new ControlRisposta().execute();

            // eseguo di nuovo questo metodo in xx secondi
            handler.postDelayed(this, time_delay);
        }
    };

    //bg compiti
    class LoadAllUsers extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by the user; it stays up until onPostExecute
            // dismisses it, whether or not the load succeeded.
            pDialog = new ProgressDialog(cerca.this);
            pDialog.setMessage("Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Sends the token, coordinates and search value from globale. When success is 1, it builds
         * one Puntate per user in server order. Any other success value, or a JSON error, leaves
         * adapter_puntate as it was.
         */
        @Override
        protected String doInBackground(String... args) {

            //Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            Log.e("myapp", "cerca users");
            List<Puntate> list_puntate = new LinkedList<Puntate>();

            // building parameters
            params.add(new BasicNameValuePair("deviceToken", globale.deviceToken));
            params.add(new BasicNameValuePair("lat", globale.latitudine));
            params.add(new BasicNameValuePair("lon", globale.longitudine));
            params.add(new BasicNameValuePair("ricerca", globale.ricerca));

            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_all_users,
                    "GET", params);

            // check log cat fro response
            Log.d("All Users: ", json.toString());

            // check for success tag
            try {
                // If the response has no "success" key, getInt throws JSONException, which the
                // catch below logs.
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // users found
                    users = json.getJSONArray(TAG_USERS);

                    // looping through all users
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject c = users.getJSONObject(i);

                        String sesso_mio = "";
                        String sesso_cerco = "";

                        // Sex codes "U", "D" and "T" map to localized labels. Any other code
                        // leaves the label empty, so the title becomes the "iam" text followed by
                        // a space.
                        if (c.getString("sex").equals("U"))
                            sesso_mio = getResources().getString(R.string.man);
                        if (c.getString("sex").equals("D"))
                            sesso_mio = getResources().getString(R.string.girl);
                        if (c.getString("sex").equals("T"))
                            sesso_mio = getResources().getString(R.string.trans);

                        // Same mapping for the sex being looked for, written into the subtitle.
                        if (c.getString("cerco").equals("U"))
                            sesso_cerco = getResources().getString(R.string.man);
                        if (c.getString("cerco").equals("D"))
                            sesso_cerco = getResources().getString(R.string.girl);
                        if (c.getString("cerco").equals("T"))
                            sesso_cerco = getResources().getString(R.string.trans);

                        // Stays 0 if the probe below fails, which makes the row use the
                        // placeholder picture.
                        int file_size = 0;
                        try {

                            // Connecting reads the response headers without reading the body, so
                            // each user costs one extra request just to learn the photo's size.
                            URL url = new URL(url_web_photo+c.getString("deviceToken").trim()+".png");
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.connect();
                            // getContentLength returns -1 when the length is unknown, and -1 also
                            // counts as too small.
                            file_size = urlConnection.getContentLength();
                            ((HttpURLConnection) urlConnection).disconnect();

                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // The raw device token becomes the row's id, while the photo address uses
                        // the trimmed token.
                        video_objectId = c.getString("deviceToken");
                        video_titolo = getResources().getString(R.string.iam) + " " + sesso_mio;
                        video_sottotitolo = getResources().getString(R.string.ilookinfor) + " " + sesso_cerco;
                        // Location text is built as "city, country", for example "Rome, Italy".
                        video_data = c.getString("city") + ", " + c.getString("country");
                        // The server's distance string is stored as is in the row's durata slot.
                        video_durata = c.getString("distance");
                        // foto dell'utente solo se abbastanza grande, altrimenti immagine di esempio
                        if (file_size > 20000) {
                            // Only a photo over 20000 bytes is shown. For example, a 15000-byte
                            // photo or an unknown length falls back to the sample picture.
                            video_foto = url_web_photo+c.getString("deviceToken").trim()+".png";
                        } else {
                            // "U" gets man.png, while both "D" and "T" get woman.png. Any other
                            // code leaves video_foto holding the previous row's value.
                            if (c.getString("sex").equals("U"))
                                video_foto = url_web_photo_sample+"man.png";
                            if (c.getString("sex").equals("D"))
                                video_foto = url_web_photo_sample+"woman.png";
                            if (c.getString("sex").equals("T"))
                                video_foto = url_web_photo_sample+"woman.png";
                        }

                        // aggiungi alla lista
                        list_puntate.add(new Puntate(video_titolo, video_sottotitolo, video_durata, video_data, video_foto, video_objectId));
                    }

                    // The adapter is created only after the loop finishes, so a JSON error on any
                    // user discards every row built so far.
                    adapter_puntate = new CustomAdapter_puntate(cerca.this, R.layout.list_row, list_puntate);

                }

            } catch (JSONException e) {

                // Error path: adapter_puntate is not replaced, so the list keeps the previous
                // adapter, or gets null on a first load.
                Log.e("myapp", e.getMessage().toString());

            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {

            // dismiss the dialog once got all details
            pDialog.dismiss();

            // onPostExecute already runs on the main thread, so runOnUiThread executes this at
            // once. A null adapter leaves the list empty.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update ui here
                    listView_puntate.setAdapter(adapter_puntate);
                }
            });

        }

    }

    //bg compiti
    class ControlRisposta extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Asks the reply endpoint about this device's token. When success is 1 and "Messaggio" has
         * an entry, it stops polling, passes that entry's objectId to risposta_utente through its
         * static field, opens it and finishes this screen. With an empty array nothing happens and
         * polling continues.
         */
        @Override
        protected String doInBackground(String... args) {

            //Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // building parameters
            params.add(new BasicNameValuePair("deviceToken", globale.deviceToken));

            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_control_risposta,
                    "GET", params);

            // check log cat fro response
            Log.d("myapp", json.toString());

            // check for success tag
            try {
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // messages found
                    messaggio = json.getJSONArray("Messaggio");

                    // looping through all messages
                    for (int i = 0; i < messaggio.length(); i++) {
                        JSONObject c = messaggio.getJSONObject(i);

                        // The id is trimmed before being handed to the next screen.
                        objectId = c.getString("objectId").trim();

                        // Rimuove il gestore eseguibile quando si passa a un'altra schermata
                        handler.removeCallbacks(runnable);

                        // Starting new intent
                        risposta_utente.objectId = objectId;
                        Intent ii = new Intent(cerca.this,
                                risposta_utente.class);
                        // The static field is set before startActivity, so the new screen can read
                        // it as it starts.
                        startActivity(ii);

                        finish();
                        // un messaggio alla volta, gli altri al prossimo controllo
                        break;
                    }
                }

            } catch (JSONException e) {

                Log.e("myapp", e.getMessage().toString());

            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {


        }

    }

    //bg compiti
    class ControlMessage extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same flow as ControlRisposta, but against the message endpoint, and it opens
         * richiesta_utente for the first entry.
         */
        @Override
        protected String doInBackground(String... args) {

            //Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // building parameters
            params.add(new BasicNameValuePair("deviceToken", globale.deviceToken
            ));

            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_control_message,
                    "GET", params);

            // check log cat fro response
            Log.d("myapp", json.toString());

            // check for success tag
            try {
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // messages found
                    messaggio = json.getJSONArray("Messaggio");

                    // looping through all messages
                    for (int i = 0; i < messaggio.length(); i++) {
                        JSONObject c = messaggio.getJSONObject(i);

                        // Trimmed id stored in the shared objectId field and then copied into
                        // richiesta_utente's static field.
                        objectId = c.getString("objectId").trim();

                        // Rimuove il gestore eseguibile quando si passa a un'altra schermata
                        handler.removeCallbacks(runnable);

                        // Starting new intent
                        richiesta_utente.objectId = objectId;
                        Intent ii = new Intent(cerca.this,
                                richiesta_utente.class);
                        startActivity(ii);

                        finish();
                        // un messaggio alla volta, gli altri al prossimo controllo
                        break;
                    }
                }

            } catch (JSONException e) {

                Log.e("myapp", e.getMessage().toString());

            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {


        }

    }

}
