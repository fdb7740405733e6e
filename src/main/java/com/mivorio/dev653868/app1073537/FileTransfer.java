package com.mivorio.dev653868.app1073537;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a remote file to a local one. The data goes to a partial file beside the target first,
 * and takes the target's name only once it is all there.
 */
public final class FileTransfer {

    /** Added to the target's path for the file being written. */
    static final String PARTIAL_SUFFIX = ".part";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /** Told the size, then the bytes done; answers whether to stop. */
    public interface TransferListener {

        /** How many bytes to copy between two progress reports. */
        int getBufferSize();

        /** Returns true to stop the transfer; the partial file is then removed. */
        boolean onProgress(long progressBytes);

        /** The size the server gives, or 0 when it gives none. */
        void setTotalBytes(long totalBytes);
    }

    private FileTransfer() {
    }

    /**
     * Downloads fromUri to toFile. Throws an IOException naming the cause when the server answers
     * with an error status or with one of the unacceptable MIME types, or when the copy fails;
     * nothing is left at toFile then. A stop asked by the listener returns normally.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Writes go to the target's path plus the suffix, e.g. song.mp3 becomes song.mp3.part. A
        // reader never sees a half file under the target name.
        File partFile = new File(toFile.getPath() + PARTIAL_SUFFIX);
        boolean done = false;
        try {
            // Only HTTP connections have a status. Other schemes go straight to the content type
            // check.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped: "Text/HTML; charset=utf-8" is looked up as
                // "text/html". The collection must hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLengthLong gives -1 when the length is unknown. Clamping it to 0 turns off
            // the short-body check below.
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }
            File directory = toFile.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            // Without a listener, no report ever falls due. With one, a report comes each time
            // another getBufferSize bytes have arrived, counted from the last report. For example,
            // 65536 with 8192-byte reads reports at 65536, then at 131072.
            int reportEvery = listener != null ? listener.getBufferSize() : Integer.MAX_VALUE;
            long copied = 0;
            long nextReport = reportEvery;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    copied += read;
                    if (copied >= nextReport) {
                        nextReport = copied + reportEvery;
                        if (listener != null && listener.onProgress(copied)) {
                            // A stop leaves done false, so the partial file is removed and toFile
                            // is left as it was.
                            return;
                        }
                    }
                }
            }
            // A short body counts as an error only when the server gave a length.
            if (totalBytes > 0 && copied < totalBytes) {
                throw new IOException("Connection closed after " + copied + " of " + totalBytes + " bytes: " + fromUri);
            }
            // A last report with the final count, which may also ask to stop, comes before the
            // rename.
            if (listener != null && listener.onProgress(copied)) {
                return;
            }
            // The old target is deleted first. Because && binds tighter than ||, a failed delete
            // throws without attempting the rename.
            if (toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            done = true;
        } finally {
            // Every outcome but full success removes the partial file: a stop, a thrown error, or
            // any other exception.
            if (!done) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
