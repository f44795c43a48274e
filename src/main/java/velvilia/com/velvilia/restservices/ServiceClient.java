/*
 * Uploads a profile photo on a new thread by writing a multipart/form-data body by hand. The body
 * holds a deviceId part, then the file part streamed from disk, then the closing boundary. The
 * server's status code is only logged, and the caller gets no callback.
 */
package velvilia.com.velvilia.restservices;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import velvilia.com.velvilia.util.Constants;
import velvilia.com.velvilia.util.MyPreference;

/**
 * Server calls that are not form posts: the profile photo upload, sent as multipart/form-data
 * off the main thread. Nothing waits for the answer.
 */
public class ServiceClient {

    public void uploadProfileImage(final File image, final String fileName, final String authToken, Context context) {
        // The device id is read on the calling thread before the worker starts, and the worker
        // uses only these final captured values.
        final String deviceId = new MyPreference(context).getData(Constants.PREF_DEVICE_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A random boundary is chosen so the delimiter string is unlikely to occur inside
                // the image bytes.
                String boundary = UUID.randomUUID().toString();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Constants.BASE_URL + Constants.PROFILE_IMAGE_URL).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + authToken);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    // Each part is "--" plus the boundary, CRLF, its headers, a blank line, the
                    // content and a closing CRLF.
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"deviceId\"\r\n\r\n" + deviceId + "\r\n");
                    // The part is always labelled image/jpeg, whatever the file holds.
                    out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                            + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
                    FileInputStream in = new FileInputStream(image);
                    byte[] buffer = new byte[8192];
                    // read returns -1 at end of file, which ends the loop, and each chunk of up to
                    // 8192 bytes is copied as it arrives.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    // The final delimiter carries a trailing "--" to mark the end of the body.
                    out.writeBytes("\r\n--" + boundary + "--\r\n");
                    out.close();
                    // getResponseCode waits for the server's answer, and the code is only logged.
                    Log.d("ServiceClient", "Profile image upload answered " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // Any I/O failure, from opening the connection to reading the reply, ends up
                    // only in this log line.
                    Log.e("ServiceClient", "Profile image upload failed", e);
                }
            }
        }).start();
    }
}
