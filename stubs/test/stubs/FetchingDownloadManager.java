package stubs;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Android's DownloadManager under Robolectric, whose own shadow only records requests.
 * This one really fetches each request's http URL into its destination file, on a thread of its
 * own; the query cursor reports status, bytes so far, total size and failure reason, and remove
 * stops the fetch and deletes the file. Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {
    private static final AtomicLong lastId = new AtomicLong();
    private static final Map<Long, Fetch> fetches = new ConcurrentHashMap<>();

    @Resetter
    public static void reset() {
        for (Fetch fetch : fetches.values()) {
            fetch.cancel();
        }
        fetches.clear();
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadowRequest = Shadow.extract(request);
        Fetch fetch = new Fetch(shadowRequest.getUri().toString(), new File(shadowRequest.getDestination().getPath()));
        long id = lastId.incrementAndGet();
        fetches.put(id, fetch);
        fetch.start();
        return id;
    }

    @Implementation
    @Override
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Fetch fetch = fetches.remove(id);
            if (fetch != null) {
                fetch.cancel();
                removed++;
            }
        }
        return removed;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // The cursor has only these five columns, while Android's also has others such as
        // COLUMN_LOCAL_URI and COLUMN_TITLE, so looking those up here fails.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        ShadowQuery shadowQuery = Shadow.extract(query);
        // Only the ids set on the query are used; a status filter set with setFilterByStatus is
        // ignored here, unlike Android, which applies it.
        for (long id : shadowQuery.getIds()) {
            Fetch fetch = fetches.get(id);
            if (fetch != null) {
                cursor.addRow(new Object[] {id, fetch.status, fetch.reason, fetch.bytesSoFar, fetch.totalSize});
            }
        }
        return cursor;
    }

    private static final class Fetch extends Thread {
        private final String url;
        private final File destination;
        private volatile int status = DownloadManager.STATUS_PENDING;
        private volatile int reason;
        private volatile long bytesSoFar;
        private volatile long totalSize = -1L;
        private volatile boolean cancelled;

        Fetch(String url, File destination) {
            this.url = url;
            this.destination = destination;
            setDaemon(true);
        }

        @Override
        public void run() {
            status = DownloadManager.STATUS_RUNNING;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode >= 400) {
                    // Like Android, an HTTP error is reported with its status code as the reason.
                    fail(responseCode);
                    return;
                }
                totalSize = connection.getContentLengthLong();
                if (totalSize > destination.getAbsoluteFile().getParentFile().getUsableSpace()) {
                    fail(DownloadManager.ERROR_INSUFFICIENT_SPACE);
                    return;
                }
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buffer = new byte[8192];
                    for (int read; !cancelled && (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        bytesSoFar += read;
                    }
                }
                // A download that ends here sends no ACTION_DOWNLOAD_COMPLETE broadcast, unlike
                // Android's, which does.
                if (!cancelled) {
                    status = DownloadManager.STATUS_SUCCESSFUL;
                }
            } catch (IOException e) {
                // Any network error fails the download at once, while Android pauses it and
                // retries.
                fail(DownloadManager.ERROR_HTTP_DATA_ERROR);
            } finally {
                if (cancelled) {
                    destination.delete();
                }
            }
        }

        private void fail(int reason) {
            this.reason = reason;
            status = DownloadManager.STATUS_FAILED;
        }

        void cancel() {
            cancelled = true;
            interrupt();
            destination.delete();
        }
    }
}
