package it.dravoria.fastdating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FastDatingTest {

    @Test
    public void lAttivitaDiAvvioDelManifestParteColSuoLayout() {
        Intent avvio = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("it.dravoria.fastdating");
        assertEquals(cerca.class.getName(), avvio.getComponent().getClassName());

        cerca schermata = Robolectric.buildActivity(cerca.class, avvio).setup().get();
        assertNotNull((ListView) schermata.findViewById(R.id.list_ricette_video));
    }
}
