/*
 * Checks Track's static helpers for hex-encoded text and for RMC sentences, and
 * TrackActivity.parseMarker on a metadata string built from that hex.
 */
package radio_service.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void metadataHexRoundTripsThroughParseMarker() {
        // Each character becomes four uppercase hex digits of its UTF-16 code unit, high byte
        // first, which is how the UTF_16 decoder in the next check reads them.
        assertEquals("0041042F", Track.StringToHexArray("AЯ"));
        assertEquals("Ул", new String(Track.hexToByteArray(Track.StringToHexArray("Ул")), StandardCharsets.UTF_16));
        // L starts the hex label and D the hex value after '#'; parseMarker returns a newline, the
        // label, ": " and the value, and the *5A tail is not part of the text.
        String meta = "L" + Track.StringToHexArray("Street") + "#D" + Track.StringToHexArray("Ленина") + "*5A";
        assertEquals("\nStreet: Ленина", TrackActivity.parseMarker(meta));
    }

    @Test
    public void parseRmcGivesDecimalDegreesNegativeSouthAndWest() {
        // 5530.5000 is 55 degrees 30.5 minutes, so 55 + 30.5/60 = 55.508333; S and W make the
        // value negative.
        LatLng ne = Track.parseRMC("GPRMC,083015,A,5530.5000,N,03730.0000,E,,,150324,,*6A");
        assertEquals(55.508333, ne.latitude, 1e-6);
        assertEquals(37.5, ne.longitude, 1e-9);
        LatLng sw = Track.parseRMC("GPRMC,083015,A,3345.0000,S,07030.0000,W,,,150324,,*6A");
        assertEquals(-33.75, sw.latitude, 1e-9);
        assertEquals(-70.5, sw.longitude, 1e-9);
    }

    @Test
    public void dateTimeRmcOnlyWhenTheLineHasTimeAndDate() {
        assertEquals("15.03.2024 08:30:15", Track.getDateTimeRMC("GPRMC,083015,A,5530.5000,N,03730.0000,E,,,150324,,*6A"));
        assertNull(Track.getDateTimeRMC("GPRMC,083015,V,5530.5000,N,03730.0000,E,,,,,*6A"));
        assertNull(Track.getDateTimeRMC("GPRMC,,V,,,,,,,150324,,*6A"));
        assertNull(Track.getDateTimeRMC("GPRMC,083015,A"));
    }
}
