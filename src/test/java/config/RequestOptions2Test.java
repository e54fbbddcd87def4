/*
 * Checks equals and hashCode of RequestOptions2 over its public fields. Equal field values give
 * equal objects and hashes, and a change in options, extra, paused or sequence breaks equality. A
 * fresh instance equals neither null nor DEFAULT_OPTIONS.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestOptions2Test {
    private static RequestOptions2 filled() {
        RequestOptions2 o = new RequestOptions2();
        o.key = "k";
        o.options = new UriEntry.Builder().setId("a").setUri(Uri.parse("rtmp://host/live")).build();
        o.extra = 5;
        o.startTimeMs = 10;
        o.enabled = true;
        o.retryCount = 2;
        // 1L << 40 is 1099511627776, above the int range; changing it to 1 must change the hash as
        // well.
        o.sequence = 1L << 40;
        return o;
    }

    @Test
    public void equalFieldsGiveEqualObjectsAndHashes() {
        assertEquals(new RequestOptions2(), new RequestOptions2());
        assertEquals(new RequestOptions2().hashCode(), new RequestOptions2().hashCode());
        assertEquals(filled(), filled());
        assertEquals(filled().hashCode(), filled().hashCode());
    }

    @Test
    public void anyDifferingFieldBreaksEquality() {
        RequestOptions2 a = filled();
        RequestOptions2 b = filled();
        // Differs from filled() only in the entry id, so the entry's own equality takes part in
        // the comparison.
        b.options = new UriEntry.Builder().setId("b").setUri(Uri.parse("rtmp://host/live")).build();
        assertNotEquals(a, b);
        b = filled();
        b.extra = null;
        assertNotEquals(a, b);
        b = filled();
        b.paused = true;
        assertNotEquals(a, b);
        b = filled();
        b.sequence = 1;
        assertNotEquals(a, b);
        assertNotEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void notEqualToNullOrOtherType() {
        assertNotEquals(new RequestOptions2(), null);
        assertNotEquals(new RequestOptions2(), RequestOptions2.DEFAULT_OPTIONS);
    }
}
