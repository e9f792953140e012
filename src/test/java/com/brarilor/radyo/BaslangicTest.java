/*
 * Checks the plugin's first answers once Konak has started the service and the activity. The cihaz
 * call reports tv false under the default configuration and true once the shadow UI mode manager
 * reports a television. A cal call without a url is refused with the message Adres yok.
 */
package com.brarilor.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaslangicTest {
    @Rule public final Konak k = new Konak();

    @Test
    public void uygulamaEklentiyleAcilirVeCihaziSoyler() throws Exception {
        JSONObject c = k.cagir("cihaz", null);
        assertTrue(c.getBoolean("success"));
        assertFalse(c.getJSONObject("data").getBoolean("tv"));

        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        // Switching the shadow's mode type changes what the second cihaz call reports, so the tv
        // flag is read at each call.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(k.cagir("cihaz", null).getJSONObject("data").getBoolean("tv"));
    }

    @Test
    public void adressizCalReddedilir() throws Exception {
        JSONObject c = k.cagir("cal", new JSONObject().put("baslik", "x"));
        assertFalse(c.getBoolean("success"));
        assertEquals("Adres yok", c.getJSONObject("error").getString("message"));
    }
}
