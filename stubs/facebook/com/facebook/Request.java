/* Stand-in for the Facebook SDK 3 Request: a photo upload that reads the file and completes on the main thread. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class Request {

    private final Session session;

    private final File file;

    private final Callback callback;

    private Request(Session session, File file, Callback callback) {
        this.session = session;
        this.file = file;
        this.callback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback)
            throws FileNotFoundException {
        // Fails as the SDK's does when the file can't be read.
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Request(session, file, callback);
    }

    /**
     * Returns nothing, whereas the SDK's executeAsync returns the RequestAsyncTask it starts.
     */
    public void executeAsync() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                FacebookRequestError error = null;
                if (session == null || !session.isOpened()) {
                    error = new FacebookRequestError("Session is not open");
                } else {
                    try {
                        // Where the SDK posts the photo to the Graph API, the stub only appends
                        // the file's bytes to the session's own list.
                        session.getUploadedPhotos().add(Files.readAllBytes(file.toPath()));
                    } catch (IOException e) {
                        error = new FacebookRequestError(e.getMessage());
                    }
                }
                final Response response = new Response(error);
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }).start();
    }

    public interface Callback {
        void onCompleted(Response response);
    }
}
