/*
 * Runs the app's screens under Robolectric against an AppServer rebuilt for every test from five
 * users and two photos, and checks what each screen shows, which screen opens next, what the
 * server has stored and which analytics events were logged. AsyncTasks go to a paused executor
 * that only runs when attendi drains it, so each network step is followed by attendi, and the
 * timed message check is driven by idling the main looper for 18 seconds. Stored messages are read
 * back by calling the same pages directly through JSONParser. Tests set static fields of globale
 * and of the activities themselves to stand for what earlier screens would have set.
 */
package it.dravoria.fastdating;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import appserver.AppServer;
import it.dravoria.fastdating.Adapter.Puntate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiPredicate;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

// ogni lavoro dell'app, da cerca in poi, contro il server di prova di stubs/ (raggiunto come proxy)
@RunWith(RobolectricTestRunner.class)
public class FastDatingTest {

    /**
     * chiama appends a page name to this base, so every direct call reaches the same server the
     * app uses.
     */
    private static final String SERVER = "https://www.app-server.example/android/fastdating/";

    /**
     * Gives each test a fresh folder for users.txt and foto, removed afterwards.
     */
    @Rule
    public TemporaryFolder cartella = new TemporaryFolder();
    /**
     * Holds every submitted task until runAll is called, so no network work happens between the
     * test's steps.
     */
    private final PausedExecutorService esecutore = new PausedExecutorService();
    /**
     * A new server per test keeps messages in memory from zero, so the first message a test
     * creates gets objectId "1", which the assertions rely on.
     */
    private AppServer server;

    @Before
    public void avviaServer() throws IOException {
        Path utenti = cartella.newFile("users.txt").toPath();
        // Each line gives token, sex, sought sex, city, country, latitude and longitude; marco01
        // sits at the same point as the device's coordinates set below.
        Files.write(utenti, Arrays.asList(
                "marco01,U,D,Milano,Italia,45.4642,9.1900",
                "giulia02,D,U,Monza,Italia,45.5845,9.2744",
                "sara03,D,U,Bergamo,Italia,45.6983,9.6773",
                "alex04,T,U,Torino,Italia,45.0703,7.6869",
                "luca05,U,D,Genova,Italia,44.4056,8.9463"));
        Path foto = cartella.newFolder("foto").toPath();
        // These two photos differ only in size, by one byte; the expected rows show giulia02's
        // file being used and sara03's replaced by /sample/woman.png.
        Files.write(foto.resolve("giulia02.png"), new byte[20001]);
        Files.write(foto.resolve("sara03.png"), new byte[20000]);
        server = new AppServer(utenti, foto);
        // The port comes from the https.proxyPort system property; if it is not set,
        // parseInt(null) throws NumberFormatException and every test fails here.
        server.start(Integer.parseInt(System.getProperty("https.proxyPort")));
        // Every HttpsURLConnection, JSONParser's included, now uses AppServer.ssl(), whose trust
        // managers come from the same keystore as the server's key.
        HttpsURLConnection.setDefaultSSLSocketFactory(AppServer.ssl().getSocketFactory());
        ShadowPausedAsyncTask.overrideExecutor(esecutore);

        // li impostano il dispositivo e i passi precedenti dell'app
        globale.deviceToken = "marco01";
        globale.latitudine = "45.4642";
        globale.longitudine = "9.1900";
        // An empty ricerca applies no filter on sex; the server leaves out only the requesting
        // device, marco01.
        globale.ricerca = "";
    }

    @After
    public void fermaServer() throws IOException {
        // Closes the listening socket, so the next test can start a server on the same proxy port.
        server.stop();
    }

    @Test
    public void ricerca_mostraGliAltriUtentiDalPiuVicino() {
        cerca ricerca = avviaCerca();
        // The progress dialog stays up until the queued search task has run.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        attendi();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ListView lista = ricerca.findViewById(R.id.list_ricette_video);
        // Rows are ordered by distance from Milano, with marco01 absent; for example Monza is
        // 0.1203° north and 0.0844° east, roughly 13.4 km and 6.6 km, which gives 14.9 km.
        String[][] attese = {
                {"I am a woman", "I'm looking for a man", "14.9 km", "Monza, Italia", "/photousers/giulia02.png"},
                {"I am a woman", "I'm looking for a man", "46.0 km", "Bergamo, Italia", "/sample/woman.png"},
                {"I am a man", "I'm looking for a woman", "119.3 km", "Genova, Italia", "/sample/man.png"},
                {"I am trans", "I'm looking for a man", "125.5 km", "Torino, Italia", "/sample/woman.png"}};
        assertEquals(attese.length, lista.getAdapter().getCount());
        for (int i = 0; i < attese.length; i++) {
            View riga = lista.getAdapter().getView(i, null, lista);
            assertEquals(attese[i][0], testo(riga, R.id.title_video));
            assertEquals(attese[i][1], testo(riga, R.id.subtitle_video));
            assertEquals(attese[i][2], testo(riga, R.id.duration_video));
            assertEquals(attese[i][3], testo(riga, R.id.data_video));
            assertTrue(((Puntate) lista.getAdapter().getItem(i)).getFoto_video().endsWith(attese[i][4]));
        }
        // The search screen logs select_content with item_id 2.
        assertMetrica("2");
    }

    @Test
    public void dettaglio_unToccoApreLUtenteConLaDistanza() {
        cerca ricerca = avviaCerca();
        attendi();
        ListView lista = ricerca.findViewById(R.id.list_ricette_video);
        // Position 1 is the second row, sara03 at 46.0 km.
        lista.performItemClick(null, 1, 1);
        // Opening a user finishes the search screen rather than leaving it on the back stack.
        assertTrue(ricerca.isFinishing());

        // The click set both the static objectId and the distance shown.
        dettaglio_utente dettaglio = aperta(dettaglio_utente.class);
        assertEquals("sara03", dettaglio_utente.objectId);
        assertEquals("sara03", dettaglio.user_deviceObject); // la sua foto, da get_user.php
        assertEquals("Distance 46.0 km", testo(dettaglio.getWindow().getDecorView(), R.id.txt_distanza));
        assertMetrica("3");

        // Cancel goes back to a new search screen.
        dettaglio.findViewById(R.id.cmd_cancel).performClick();
        assertTrue(dettaglio.isFinishing());
        assertEquals(cerca.class.getName(), prossima().getComponent().getClassName());
    }

    @Test
    public void contatto_unNumeroMandaLaRichiesta_senzaNumeroSoloUnAvviso() throws JSONException {
        // Set by hand the way a click in the list would set them.
        dettaglio_utente.objectId = "giulia02";
        dettaglio_utente.distanza = "14.9 km";
        dettaglio_utente dettaglio = Robolectric.buildActivity(dettaglio_utente.class).setup().get();
        attendi();

        // With the number field still empty, the click only shows a toast and creates no message.
        dettaglio.findViewById(R.id.cmd_contact).performClick();
        attendi();
        assertEquals("Enter your phone number", ShadowToast.getTextOfLatestToast());
        assertFalse(dettaglio.isFinishing());
        // success 0 means the server lists nothing for giulia02, so no request was stored.
        assertEquals(0, chiama("control_message.php", "deviceToken", "giulia02").getInt("success"));

        ((EditText) dettaglio.findViewById(R.id.edit_numero_telefono)).setText("+39 333 1234567");
        dettaglio.findViewById(R.id.cmd_contact).performClick();
        attendi();
        assertTrue(dettaglio.isFinishing());
        assertEquals(cerca.class.getName(), prossima().getComponent().getClassName());
        // The new message is the first of this test, and it is listed as unseen for its recipient.
        assertEquals("1", messaggio("control_message.php", "deviceToken", "giulia02").getString("objectId"));
        JSONObject inviato = messaggio("get_message.php", "objectId", "1");
        // The sender is globale.deviceToken, and the distance is the one the screen was opened
        // with.
        assertEquals("marco01", inviato.getString("da"));
        assertEquals("+39 333 1234567", inviato.getString("contatto"));
        assertEquals("14.9 km", inviato.getString("distanza"));
    }

    @Test
    public void richiestaInArrivo_dopo18SecondiApreLaRichiesta() {
        // Two messages to marco01: giulia02's becomes 1 and sara03's becomes 2.
        richiestaDiGiulia();
        chiama("message_create.php", "da", "sara03", "a", "marco01", "contatto", "+39 333 1112223", "distanza", "46.0 km");
        avviaCerca();
        attendi();
        // Nothing opens straight after start; the message check only runs once 18 seconds of
        // looper time pass.
        assertNull(prossima());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(18));
        attendi();
        richiesta_utente richiesta = aperta(richiesta_utente.class);
        assertEquals("1", richiesta_utente.objectId);
        assertEquals("giulia02", richiesta.user_deviceObject); // la foto del mittente
        assertEquals("+39 333 7654321", testo(richiesta.getWindow().getDecorView(), R.id.txt_numero_telefono));
        assertEquals("Distance 14.9 km", testo(richiesta.getWindow().getDecorView(), R.id.txt_distanza));
        assertMetrica("4");
        assertNull(prossima()); // la seconda richiesta arriva al prossimo controllo
    }

    @Test
    public void rispondiSi_segnaLaRichiestaVistaEAccettata() throws JSONException {
        JSONObject risposta = rispondi(R.id.cmd_yes);
        // The flags come back as strings.
        assertEquals("1", risposta.getString("Accetto"));
        assertEquals("0", risposta.getString("Rifiuta"));
    }

    @Test
    public void rispondiNo_laRifiuta_eIlMittenteLeggeIlRifiuto() throws JSONException {
        JSONObject risposta = rispondi(R.id.cmd_no);
        assertEquals("0", risposta.getString("Accetto"));
        assertEquals("1", risposta.getString("Rifiuta"));

        // giulia02 reading the answer to her own message 1.
        risposta_utente.objectId = "1";
        risposta_utente letta = Robolectric.buildActivity(risposta_utente.class).setup().get();
        attendi();
        assertEquals("Your request was declined", testo(letta.getWindow().getDecorView(), R.id.txt_risposta));

        // un messaggio che il server non ha più: le schermate si aprono e la risposta parte lo stesso
        richiesta_utente.objectId = risposta_utente.objectId = "9";
        // No assertion follows: the test only requires that building both screens and clicking No
        // throw nothing.
        Robolectric.buildActivity(risposta_utente.class).setup();
        Robolectric.buildActivity(richiesta_utente.class).setup().get().findViewById(R.id.cmd_no).performClick();
        attendi();
    }

    @Test
    public void rispostaDiRitorno_laMostraEUnaVoltaLettaNonTorna() throws JSONException {
        chiama("message_create.php", "da", "marco01", "a", "sara03", "contatto", "+39 333 1234567", "distanza", "46.0 km");
        // Marks message 1 as seen and accepted while risposta stays "0", which is what makes it
        // appear as an answer for marco01.
        chiama("message_update.php", "objectId", "1", "visto", "1", "accetto", "1", "rifiuta", "0", "distanza", "46.0 km");
        avviaCerca();
        attendi();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(18));
        attendi();

        risposta_utente risposta = aperta(risposta_utente.class);
        assertEquals("1", risposta_utente.objectId);
        assertEquals("sara03", risposta.user_deviceObject); // la foto di chi ha risposto
        assertEquals("Your request was accepted", testo(risposta.getWindow().getDecorView(), R.id.txt_risposta));
        assertEquals("Distance 46.0 km", testo(risposta.getWindow().getDecorView(), R.id.txt_distanza));
        assertMetrica("5");

        risposta.findViewById(R.id.cmd_yes).performClick();
        attendi();
        assertTrue(risposta.isFinishing());
        assertEquals(cerca.class.getName(), prossima().getComponent().getClassName());
        // success 0 shows that after Yes the answer is no longer listed for marco01.
        assertEquals(0, chiama("control_risposta.php", "deviceToken", "marco01").getInt("success"));
    }

    @Test
    public void esci_chiudeOgniSchermata_eFermaIlControlloDeiMessaggi() {
        richiestaDiGiulia();
        cerca ricerca = avviaCerca();
        attendi();
        // Menu.FIRST is the exit item on every screen in this test.
        shadowOf(ricerca).clickMenuItem(Menu.FIRST);
        assertTrue(ricerca.isFinishing());
        // giulia02's request is pending, yet no screen opens once the time passes, so the check
        // stopped with the search screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(18));
        attendi();
        assertNull(prossima());

        // anche uscendo col tasto indietro
        ActivityController<cerca> indietro = Robolectric.buildActivity(cerca.class).setup();
        attendi();
        indietro.get().onBackPressed();
        // Drives the lifecycle to destroy, as the system would after the back press.
        indietro.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(18));
        attendi();
        assertNull(prossima());

        for (Class<? extends Activity> classe : Arrays.asList(dettaglio_utente.class, richiesta_utente.class, risposta_utente.class)) {
            Activity schermata = Robolectric.buildActivity(classe).setup().get();
            shadowOf(schermata).clickMenuItem(Menu.FIRST);
            assertTrue(classe.getName(), schermata.isFinishing());
        }
    }

    @Test
    public void numeroDiTelefono_validoSoloSeLoEPerIlSuoPaese() {
        // The three screens each have their own check, taking the number and a region code, and
        // all must agree on these cases.
        List<BiPredicate<String, String>> controlli = Arrays.asList(new dettaglio_utente()::isPhoneNumberValid,
                new richiesta_utente()::isPhoneNumberValid, new risposta_utente()::isPhoneNumberValid);
        for (BiPredicate<String, String> isPhoneNumberValid : controlli) {
            // The same digits pass for IT and fail for US, so the region decides, not just the
            // format.
            assertTrue(isPhoneNumberValid.test("0669820000", "IT"));
            assertFalse(isPhoneNumberValid.test("0669820000", "US"));
            assertFalse(isPhoneNumberValid.test("ciao", "IT"));
        }
    }

    // una richiesta di giulia02 a marco01, a cui marco01 risponde col pulsante dato; torna la risposta salvata
    private JSONObject rispondi(int pulsante) throws JSONException {
        richiestaDiGiulia();
        richiesta_utente.objectId = "1";
        richiesta_utente richiesta = Robolectric.buildActivity(richiesta_utente.class).setup().get();
        attendi();
        richiesta.findViewById(pulsante).performClick();
        attendi();
        assertTrue(richiesta.isFinishing());
        assertEquals(cerca.class.getName(), prossima().getComponent().getClassName());
        // Once answered, the message is no longer listed as an unseen request for marco01, and it
        // is listed as an answer for giulia02.
        assertEquals(0, chiama("control_message.php", "deviceToken", "marco01").getInt("success"));
        assertEquals("1", messaggio("control_risposta.php", "deviceToken", "giulia02").getString("objectId"));
        return messaggio("get_risposta.php", "objectId", "1");
    }

    // giulia02 chiede il contatto a marco01 (il dispositivo): il messaggio 1
    private void richiestaDiGiulia() {
        chiama("message_create.php", "da", "giulia02", "a", "marco01", "contatto", "+39 333 7654321", "distanza", "14.9 km");
    }

    // cerca, avviata come l'avvia il sistema: dall'intent di avvio del manifest
    private cerca avviaCerca() {
        // The manifest's launch intent, so the test fails if cerca is not the launcher activity.
        Intent avvio = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("it.dravoria.fastdating");
        return Robolectric.buildActivity(cerca.class, avvio).setup().get();
    }

    // lascia lavorare i compiti in background e il thread principale finché c'è qualcosa da fare
    private void attendi() {
        // Idling the looper runs onPostExecute callbacks that can start new tasks, and running
        // tasks can post to the looper, so the loop repeats until a pass runs no task.
        do {
            shadowOf(getMainLooper()).idle();
        } while (esecutore.runAll() > 0);
    }

    private Intent prossima() {
        // Each call removes the intent it returns, so repeated calls step through started screens
        // and give null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // la schermata che l'app ha appena aperto, avviata con il suo intent
    private <T extends Activity> T aperta(Class<T> classe) {
        Intent intent = prossima();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        // Building with the app's own intent passes on its extras, as the system would.
        T schermata = Robolectric.buildActivity(classe, intent).setup().get();
        attendi();
        return schermata;
    }

    private JSONObject chiama(String pagina, String... coppie) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Arguments alternate name and value, for example ("deviceToken", "giulia02") gives
        // "?deviceToken=giulia02"; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < coppie.length; i += 2) {
            params.add(new BasicNameValuePair(coppie[i], coppie[i + 1]));
        }
        return new JSONParser().makeHttpRequest(SERVER + pagina, "GET", params);
    }

    private JSONObject messaggio(String pagina, String... coppie) throws JSONException {
        // When the server answers only success 0, there is no "Messaggio" array and getJSONArray
        // throws JSONException, failing the test.
        return chiama(pagina, coppie).getJSONArray("Messaggio").getJSONObject(0);
    }

    private static String testo(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static void assertMetrica(String itemId) {
        boolean trovata = false;
        for (ShadowLog.LogItem riga : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Relies on each logEvent being written under the FirebaseAnalytics tag as the event
            // name followed by its params, which include item_id=value.
            trovata |= riga.msg.startsWith("select_content") && riga.msg.contains("item_id=" + itemId);
        }
        assertTrue("metrica " + itemId, trovata);
    }
}
