/*
 * Wraps a file as an OkHttp request body whose declared length is the file length. writeTo copies
 * the file into the sink in 2048-byte chunks and posts each chunk's size to the main looper, so
 * the listener always runs on the UI thread.
 */
package dorberix.verbtex.synctask;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Streams a file as an OkHttp request body and reports the bytes of each chunk written.
 */
public class ProgressRequestBody extends RequestBody {
        private final File file;
        private final UploadCallbacks listener;
        private final MediaType mediaType;
        private static final int DEFAULT_BUFFER_SIZE = 2048;

        public interface UploadCallbacks {
            void onProgressUpdate(long uploadedBytes);
        }

        public ProgressRequestBody(File file, MediaType mediaType, UploadCallbacks listener) {
            this.file = file;
            this.mediaType = mediaType;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() {
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = file.length();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileInputStream in = new FileInputStream(file);

            try {
                int read;
                // Posted updates run later on the main thread, so some can arrive after writeTo
                // has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                while ((read = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, read);
                    // Effectively final copy for the lambda. Each post carries the bytes of this
                    // chunk, e.g. 2048, 2048, 1500; observers add them up.
                    long finalRead = read;
                    handler.post(() -> listener.onProgressUpdate(finalRead));
                }
            } finally {
                // Closes only the file stream; the sink stays with OkHttp.
                in.close();
            }
        }
    }
