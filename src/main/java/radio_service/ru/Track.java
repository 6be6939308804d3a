package radio_service.ru;

import com.google.android.gms.maps.model.LatLng;

/**
 * Conversions for stored track data: the hex of the "#L…#D…" metadata format and the fields of a
 * stored RMC navigation line "GPRMC,hhmmss,A,ddmm.mmmm,N,dddmm.mmmm,E,speed,course,ddmmyy,…".
 */
public class Track {

    /**
     * Four hex digits per UTF-16 code unit, as dec_hex2ascii and parseMarker read them back. For
     * example "AB" gives "00410042".
     */
    public static String StringToHexArray(String string) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            // A character above U+FFFF is two code units and so gives eight digits.
            out.append(String.format("%04X", (int) string.charAt(i)));
        }
        return out.toString();
    }

    /**
     * Two hex digits per byte, for example "041F" gives {0x04, 0x1F}.
     */
    public static byte[] hexToByteArray(String hex) {
        // An odd length drops the last digit, and a non-hex pair throws NumberFormatException.
        // Pairs above 7F wrap to negative bytes, for example "FF" gives -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The position of an RMC line in decimal degrees; south and west are negative. For example
     * "5530.5000,N" gives 55.50833.
     */
    public static LatLng parseRMC(String rmc) {
        // The -1 limit keeps trailing empty fields so the indices hold. Fewer than 7 fields throws
        // ArrayIndexOutOfBoundsException, and an empty coordinate throws NumberFormatException.
        String[] fields = rmc.split(",", -1);
        double lat = degrees(fields[3]);
        if (fields[4].equals("S")) lat = -lat;
        double lng = degrees(fields[5]);
        if (fields[6].equals("W")) lng = -lng;
        return new LatLng(lat, lng);
    }

    // ddmm.mmmm (or dddmm.mmmm) to degrees
    private static double degrees(String ddmm) {
        double value = Double.parseDouble(ddmm);
        // For example "03730.000" gives 37 + 30/60 = 37.5.
        int deg = (int) (value / 100);
        return deg + (value - deg * 100) / 60;
    }

    /**
     * The UTC date and time of an RMC line as "dd.MM.yyyy HH:mm:ss", or null when the line has no
     * time or date.
     */
    public static String getDateTimeRMC(String rmc) {
        String[] fields = rmc.split(",", -1);
        if (fields.length < 10 || fields[1].length() < 6 || fields[9].length() < 6) return null;
        String time = fields[1];
        String date = fields[9];
        // The two-digit year is read as 20yy, so "150324" gives 15.03.2024.
        return date.substring(0, 2) + "." + date.substring(2, 4) + ".20" + date.substring(4, 6) + " "
                + time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);
    }
}
