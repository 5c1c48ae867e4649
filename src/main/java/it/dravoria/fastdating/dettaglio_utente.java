/*
 * Shows one user's photo and distance, and lets the viewer send their own phone number to that
 * user. The target device token and distance come from the static objectId and distanza fields,
 * which cerca sets when a row is tapped. onCreate starts LoadAllUsers, which looks the user up in
 * the background and loads the photo with Picasso in onPostExecute. The contact button starts
 * CreateMessage with this device's token, the target, the typed number and the distance. Both
 * buttons then open a fresh cerca and finish.
 */
package it.dravoria.fastdating;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dettaglio_utente extends AppCompatActivity {

    private static final int EXIT_APP_ID = Menu.FIRST;
    /**
     * The target's device token, written by cerca. Being static, it keeps its last value across
     * instances of this screen.
     */
    public static String objectId = "";
    /**
     * The distance text from the list row; it is shown on screen and sent along with the contact
     * request.
     */
    public static String distanza = "";
    JSONParser jParser = new JSONParser();
    JSONParser jsonParser = new JSONParser();
    TextView cmd_contact, cmd_cancel, txt_distanza;

    /**
     * LoadAllUsers queries this endpoint with objectId as the deviceToken parameter.
     */
    private static String url_get_users = "https://www.app-server.example/android/fastdating/get_user.php";
    private static String url_web_photo = "https://www.app-server.example/android/fastdating/photousers/";
    private static String url_create_message = "https://www.app-server.example/android/fastdating/message_create.php";
    private static String url_web_photo_sample = "https://www.app-server.example/android/fastdating/sample/";

    // JSON Node names
    private static final String TAG_USERS = "users";
    private static final String TAG_SUCCESS = "success";

    // users JSONArray
    JSONArray users = null;
    ImageView foto_video;
    EditText numero_telefono;
    /**
     * user_deviceObject and user_country are set on the background thread and read afterwards.
     * user_deviceObject stays null if the lookup fails. The click handler sets
     * user_numero_telefono before CreateMessage starts.
     */
    String user_sex, user_country, user_deviceObject, user_numero_telefono;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dettaglio_utente);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // metrica schermata
        Bundle bundle = new Bundle();
        // Screen-view analytics event tagged with item id "3" and this screen's title.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getTitle().toString());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "schermata dettaglio utente");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The load can start before the views are looked up, because the photo view is found only
        // in onPostExecute, which runs on the main thread after onCreate returns.
        new LoadAllUsers().execute();

        txt_distanza = findViewById(R.id.txt_distanza);
        txt_distanza.setText(getString(R.string.distanza) + " " + distanza);

        numero_telefono = findViewById(R.id.edit_numero_telefono);

        cmd_cancel = findViewById(R.id.cmd_cancel);
        cmd_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(dettaglio_utente.this, cerca.class);
                startActivity(i);
                finish();
            }
        });

        cmd_contact = findViewById(R.id.cmd_contact);
        cmd_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The only check is that the field is not empty. Empty input shows a toast and
                // keeps the user on this screen.
                if (numero_telefono.getText().length() != 0)
                {
                    user_numero_telefono = numero_telefono.getText().toString();
                    // The task keeps running after this screen finishes. Its outcome is only
                    // logged, so the user gets no feedback on success or failure.
                    new CreateMessage().execute();
                    Intent i = new Intent(dettaglio_utente.this, cerca.class);
                    startActivity(i);
                    finish();
                }
                else
                    Toast.makeText(dettaglio_utente.this, R.string.contactme_1, Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * Parses the number against a region code such as "IT" using libphonenumber and returns
     * whether it is a valid number. A parse failure is printed and yields false.
     */
    public boolean isPhoneNumberValid(String phoneNumber, String countryCode)
    {
        //NOTE: This should probably be a member variable.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        boolean isValid = false;
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryCode);
            isValid = phoneUtil.isValidNumber(numberProto);
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return isValid;
    }
    // inizio pulsanti menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, EXIT_APP_ID, 0, R.string.exit);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // This screen starts no polling, so exiting only finishes it.
            case EXIT_APP_ID:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //bg compiti
    class LoadAllUsers extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Looks up the target by device token. The loop keeps the values of the last entry in
         * "users", so with a single result those fields describe that user.
         */
        @Override
        protected String doInBackground(String... args) {

            //Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            Log.e("myapp", "cerca users");

            // building parameters
            params.add(new BasicNameValuePair("deviceToken", objectId));

            // getting JSON Object
            JSONObject json = jParser.makeHttpRequest(url_get_users,
                    "GET", params);

            // check log cat fro response
            Log.d("All Users: ", json.toString());

            // check for success tag
            try {
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // user found
                    users = json.getJSONArray(TAG_USERS);

                    // looping through all users
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject c = users.getJSONObject(i);

                        // The trimmed token is used later to build the photo address.
                        user_deviceObject = c.getString("deviceToken").trim();
                        user_country = c.getString("country").trim();


                    }

                }

            } catch (JSONException e) {

                Log.e("myapp", e.getMessage().toString());
            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {


            foto_video = findViewById(R.id.view_addphoto);
            //Loading the image in the imageview using the picasso library

            try {

                // Clearing Picasso's cached copy for this address forces a fresh download, so a
                // photo replaced on the server under the same name is shown.
                Picasso.with(dettaglio_utente.this).invalidate(url_web_photo + user_deviceObject + ".png");
                // The photo is loaded asynchronously into the view; any exception thrown here is
                // logged and the view is left as it was.
                Picasso.with(dettaglio_utente.this).load(url_web_photo+user_deviceObject+".png").into(foto_video);

            } catch (Exception e) {

                Log.e("myapp", e.getMessage().toString());
            }

        }

    }

    //bg compiti
    class CreateMessage extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sends sender (da), recipient (a), the typed contact number (contatto) and the distance
         * (distanza) as GET parameters. A success value of 1 and any other value are both only
         * logged.
         */
        @Override
        protected String doInBackground(String... args) {

            //Building parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("da", globale.deviceToken));
            params.add(new BasicNameValuePair("a", objectId));
            params.add(new BasicNameValuePair("contatto", user_numero_telefono));
            params.add(new BasicNameValuePair("distanza", distanza));

            JSONObject json = jsonParser.makeHttpRequest(url_create_message, "GET", params);

            // check log cat for response
            Log.d("Create Response", json.toString());

            try {
                int success = json.getInt(TAG_SUCCESS);

                if (success == 1) {
                    // message created
                    Log.e("myapp", "Installation salvato ok");
                } else {
                    // message not created
                    Log.e("myapp", "Installation problema");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;

        }

        @Override
        protected void onPostExecute(String file_url) {


        }

    }
}
