package radio_service.ru;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import radio_service.ru.OpenFile.OpenFileActivity;

/**
 * Makes the phone the Bluetooth GPS logger: an RFCOMM server that the locator connects to
 * ("Search for GPS logger" on the locator). While the link stands, every new fix that
 * TrackService publishes goes to the locator as one $GPRMC sentence. When the locator drops the
 * link, WriteActivity.handler gets message 1.
 */
public class BluetoothConnectionService {
    private static final String TAG = "BluetoothConnection";
    private static final String NAME = "GPS logger";
    // Standard Serial Port Profile UUID, the same one ReadActivity uses.
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // How often the sender looks for a new fix.
    private static final long SEND_PERIOD_MS = 150;

    /**
     * Written under this object's lock but read without it from other threads, hence volatile. It
     * is true only between connected() and release().
     */
    public volatile boolean isConnect;

    // Package-private so a test can reach the listening socket.
    BluetoothServerSocket serverSocket;
    private BluetoothSocket socket;
    private ThreadAccept threadAccept;
    private ThreadConnected threadConnected;
    private ThreadSend threadSend;
    // Set once the link is over, by close() or by a drop; nothing is reported after that.
    private boolean ended;

    /**
     * The context is not kept: WriteActivity holds this object in a static field, and keeping the
     * activity here would leak it.
     */
    public BluetoothConnectionService(Context context) {
    }

    /** Opens the server socket and waits for the locator in a background thread. Runs once. */
    public synchronized void start() {
        // ended is never cleared, so start() after a drop or close() does nothing. A new link
        // needs a new instance.
        if (ended || threadAccept != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null) {
                throw new IOException("no Bluetooth adapter");
            }
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
        } catch (IOException | SecurityException e) {
            // SecurityException is caught with IOException so that a refused Bluetooth permission
            // ends the link the same way a failed listen does.
            Log.e(TAG, "listen failed: " + e.getMessage());
            // Reported like a dropped link, so the screen offers the connect button again.
            lost();
            return;
        }
        threadAccept = new ThreadAccept();
        threadAccept.start();
    }

    /** Ends the link and its threads. Safe to call more than once and after a drop. */
    public synchronized void close() {
        // Set before release() so the threads that release() wakes find ended true in lost(), and
        // a user's close() sends no message 1.
        ended = true;
        release();
    }

    /**
     * The link ended without close(): tell WriteActivity once. The message is queued before
     * isConnect turns false; its close() call waits on this object until the release is done.
     */
    private synchronized void lost() {
        if (ended) {
            return;
        }
        // Set before release(): the threads woken by release() all call lost() again and must
        // return at the check above.
        ended = true;
        Handler handler = WriteActivity.handler;
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
        release();
    }

    // Interrupts as well as closes: a thread blocked in accept() or read() may not wake on close
    // alone (Robolectric's sockets do not).
    private void release() {
        isConnect = false;
        // The sockets are closed before the interrupts, so a thread that wakes only on close is
        // already released.
        closeQuietly(serverSocket);
        closeQuietly(socket);
        if (threadAccept != null) {
            threadAccept.interrupt();
        }
        if (threadConnected != null) {
            threadConnected.interrupt();
        }
        if (threadSend != null) {
            threadSend.interrupt();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
        }
    }

    /** Called by the accept thread with the locator's socket. */
    private synchronized void connected(BluetoothSocket acceptedSocket) throws IOException {
        // close() can run between accept() returning and this call. Without this check, the
        // accepted socket would stay open with no thread reading it.
        if (ended) {
            acceptedSocket.close();
            return;
        }
        // Kept before the streams are taken: if getInputStream or getOutputStream throws,
        // ThreadAccept calls lost(), and release() closes this socket.
        socket = acceptedSocket;
        // Only one locator at a time: stop listening.
        closeQuietly(serverSocket);
        threadConnected = new ThreadConnected(acceptedSocket.getInputStream());
        // Fixes from before this point are not sent; the first one after it is.
        threadSend = new ThreadSend(acceptedSocket.getOutputStream(), TrackService.location);
        // Set before the threads start. If one of them fails at once, lost() turns it false again.
        isConnect = true;
        threadConnected.start();
        threadSend.start();
    }

    /** Waits for the locator to connect. */
    private class ThreadAccept extends Thread {
        @Override
        public void run() {
            try {
                // connected() is synchronized, so it cannot interleave with close() or lost().
                connected(serverSocket.accept());
            } catch (IOException e) {
                // Also ends here when close() closes the server socket.
                lost();
            }
        }
    }

    /**
     * Reads from the locator only to see the link drop: read returns -1 or throws when the
     * locator closes its side. Whatever the locator sends is ignored.
     */
    private class ThreadConnected extends Thread {
        private final InputStream connectedInputStream;

        private ThreadConnected(InputStream in) {
            connectedInputStream = in;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[256];
            try {
                // A read of 0 bytes keeps the loop going; only -1 (end of stream) or an exception
                // ends it.
                while (connectedInputStream.read(buffer) >= 0) {
                    // ignored
                }
            } catch (IOException e) {
                // dropped, or closed by close()
            }
            // Also reached after close(); lost() then returns at once because ended is already
            // set.
            lost();
        }
    }

    /** Sends each new location object that TrackService publishes, checking every 150 ms. */
    private class ThreadSend extends Thread {
        private final OutputStream connectedOutputStream;
        private Location sent;

        private ThreadSend(OutputStream out, Location alreadySeen) {
            connectedOutputStream = out;
            sent = alreadySeen;
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    Location location = TrackService.location;
                    // Locations are compared by identity: TrackService stores a new object per
                    // fix, so the same object means no new fix. Several fixes within one 150 ms
                    // period send only the latest.
                    if (location != null && location != sent) {
                        sent = location;
                        connectedOutputStream.write(gprmc(location).getBytes(StandardCharsets.US_ASCII));
                        connectedOutputStream.flush();
                    }
                    Thread.sleep(SEND_PERIOD_MS);
                }
            } catch (IOException e) {
                // The write fails once the locator has gone, which reports the drop as message 1.
                lost();
            } catch (InterruptedException e) {
                // closed
            }
        }
    }

    /**
     * "$GPRMC,hhmmss,A,lat,N|S,lon,E|W,,,ddmmyy,,*CS\r\n" with time and date in UTC and the
     * checksum as the XOR of every character between '$' and '*'.
     */
    static String gprmc(Location location) {
        // New formatters on every call, because SimpleDateFormat must not be shared between
        // threads.
        Date time = new Date(location.getTime());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy", Locale.US);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        timeFormat.setTimeZone(utc);
        dateFormat.setTimeZone(utc);
        // Speed, course and the magnetic variation fields are left empty; only time, status A,
        // position and date are filled.
        String body = "GPRMC," + timeFormat.format(time) + ",A,"
                + OpenFileActivity.convertLatitude(Double.toString(location.getLatitude())) + ","
                + OpenFileActivity.convertLongitude(Double.toString(location.getLongitude()))
                + ",,," + dateFormat.format(time) + ",,";
        int checksum = 0;
        for (int i = 0; i < body.length(); i++) {
            // For ASCII text the XOR stays below 0x80, so %02X gives exactly two digits.
            checksum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format(Locale.US, "%02X", checksum) + "\r\n";
    }
}
