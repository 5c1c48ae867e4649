/*
 * Shows the reply to a contact request, identified by the static objectId. It shows the other
 * user's photo and distance, and whether they accepted. onCreate logs an analytics event and
 * starts LoadRisposta. That task fills the fields on a background thread, and its onPostExecute
 * renders them. The yes button starts UpdateRisposta to mark the reply as seen (risposta=1), then
 * opens cerca and finishes at once without waiting. objectId must be set before launch, because
 * both tasks send it.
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
import android.widget.ImageView;
import android.widget.TextView;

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

public class risposta_utente extends AppCompatActivity{
 
    JSONParser jParser = new JSONParser();

	private static final int EXIT_APP_ID = Menu.FIRST;
    /**
     * Public static so the launching code can assign it; both tasks read it, and it is sent as an
     * empty string if never set.
     */
    public static String objectId = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    
 
    // server urls
    private static String url_get_risposta = "https://www.appserver.example/android/fastdating/get_risposta.php";
    private static String url_update_risposta = "https://www.appserver.example/android/fastdating/risposta_update.php";
    private static String url_web_photo = "https://www.appserver.example/android/fastdating/photousers/";
    private static String url_web_photo_sample = "https://www.appserver.example/android/fastdating/sample/";
 
    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_USERS = "users";
    
    // messages JSONArray
    JSONArray users = null;
    /**
     * UpdateRisposta uses this parser, and LoadRisposta uses jParser.
     */
    JSONParser jsonParser = new JSONParser();
    
    ImageView foto_video;
    TextView txt_distanza;
    TextView txt_risposta;

    TextView numero_telefono;
    /**
     * LoadRisposta assigns distanza, user_deviceObject and user_numero_telefono in the background,
     * and onPostExecute reads the first two; the phone number is only logged here.
     */
    String distanza,user_deviceObject,user_numero_telefono,user_country,user_sex;
    TextView cmd_yes;
    /**
     * LoadRisposta parses these from the reply, and only accetto decides the text shown.
     */
    Integer accetto,rifiuto;
     
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.risposta_utente);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // content analitycs
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "5");
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getTitle().toString());
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "schermata risposta utente");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle); 
		
		
		// LOAD UTENTE
		new LoadRisposta().execute();
		

		cmd_yes = findViewById(R.id.cmd_yes);
		cmd_yes.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {		   
				// Pressing yes only sends the acknowledgement and leaves; this screen has no
				// decline button.
				new UpdateRisposta().execute();
				Intent i = new Intent(risposta_utente.this, cerca.class);
				startActivity(i);			
				finish();
			}
		});
		
	}
	 
	/**
	 * libphonenumber uses countryCode as the default region for numbers with no "+" prefix; a
	 * NumberParseException is printed and gives false, and otherwise validity decides the result.
	 */
	public boolean isPhoneNumberValid(String phoneNumber,String countryCode){
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

			try {
				Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryCode);
				return phoneUtil.isValidNumber(numberProto);
			} catch (NumberParseException e) {
				System.err.println("NumberParseException was thrown: " + e.toString());
			}

			return false;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Adds one Exit item whose id is Menu.FIRST; it is handled in onOptionsItemSelected.
        menu.add(0, EXIT_APP_ID, 0,  R.string.exit);
        return result;
    }
    
   /*
    * Called when a menu item is selected
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        
        // Exit finishes this activity only, and other item ids fall through to the superclass.
        case EXIT_APP_ID:
            // End Activity
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
  
    
    class UpdateRisposta extends AsyncTask<String, String, String> {
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
    	@Override
        protected String doInBackground(String... args) {
 
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("objectId", objectId));
            // Only objectId and risposta="1" are sent; the accept/decline flags are not sent back
            // from this screen.
            params.add(new BasicNameValuePair("risposta","1"));            
            JSONObject json = jsonParser.makeHttpRequest(
            		
            		url_update_risposta, "GET", params);
 
            // Check for success tag
        	Log.d("Create Response", json.toString());
        		
        	try {
                    // answer successfully updated
                    if (json.getInt(TAG_SUCCESS) == 1) {
                        Log.e("myapp", "Installation salvato ok");
                    } 
                    else {
                        Log.e("myapp", "Installation problema");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
    			return null;
    		}
        

        protected void onPostExecute(String file_url) {
        
        }
    }
    
    
    class LoadRisposta extends AsyncTask<String, String, String> {
    	 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        /**
         * getting the answer from url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            Log.e("myapp","cerca users");
            params.add(new BasicNameValuePair("objectId", objectId));
            JSONObject json = jParser.makeHttpRequest(url_get_risposta, "GET", params);
            // Check your log cat for JSON reponse
            Log.d("All Users: ", json.toString());
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
              
                // When success is not 1, the fields keep their earlier values, which are null on
                // first load.
                if (success == 1) {
                    // Getting Array of messages
                    users = json.getJSONArray("Messaggio");
                   
                    // looping through all messages
                    for (int i = 0; i < users.length(); i++) {
                        JSONObject c = users.getJSONObject(i); 
                        // The "a" value is used as the photo file name below.
                        user_deviceObject=c.getString("a").trim();
                        distanza=c.getString("distanza").trim();
                        // Integer.parseInt throws NumberFormatException, which the JSONException
                        // handler does not catch, if "Accetto" or "Rifiuta" is not a plain integer
                        // such as "0" or "1".
                        accetto=Integer.parseInt(c.getString("Accetto"));
                        rifiuto=Integer.parseInt(c.getString("Rifiuta"));
                        user_numero_telefono=c.getString("contatto").trim();
                        Log.e("myapp",user_numero_telefono);
                    }
                } 
            }catch (JSONException e) {
                Log.e("myapp",e.getMessage().toString());
            }
            return null;
        }
 
        /**
         * After completing background task show the loaded data
         * **/
        protected void onPostExecute(String file_url) {			
			// The views are bound here, after the load has finished on the UI thread.
			foto_video = findViewById(R.id.view_addphoto);
			txt_distanza = findViewById(R.id.txt_distanza);
			txt_risposta = findViewById(R.id.txt_risposta);
			txt_distanza.setText(getString(R.string.distanza) + " " + distanza);
			// The null check covers a failed or empty load; for example, accetto = 1 shows
			// risposta_si, while 0 or null shows risposta_no.
			if( accetto != null && accetto.intValue()==1){
				txt_risposta.setText(getString(R.string.risposta_si));
			}
			else
			{
				txt_risposta.setText(getString(R.string.risposta_no));
			}
				
			try {
					// Loads url_web_photo + id + ".png", so the id "abc" loads url_web_photo +
					// "abc.png" into the photo view.
					Picasso.with(risposta_utente.this)
					.load(url_web_photo + user_deviceObject + ".png")
					.into(foto_video);
				}
			catch(Exception e){
				// A Picasso error is logged, and the rest of the screen stays as already set.
				Log.e("myapp",e.getMessage().toString());
				}
	    
	       }        

}

}
