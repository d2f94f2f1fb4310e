package com.renrotec.dressuphome.net;

import android.content.Context;

import com.renrotec.dressuphome.model.Item;
import com.renrotec.dressuphome.utils.PathUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportImageRequest extends AsyncTaskExtended<String, Void, Item> implements NetConstants {
    
    private Item item;
    private Context context;
    
    /**
     * The body is read and written with this single-byte charset, under which every byte maps to
     * one char and back, so the image bytes pass through the String unchanged.
     */
    private static final String CHARSET = "ISO_8859_1";

    public ImportImageRequest(Context context, Item item) {
        this.context = context;
        this.item = item;
    }
    
    // params[1] is "true" for the zoom image, otherwise the plain image is loaded
    @Override
    protected Item doInBackground(String... params) {
        String AuthCookie = params[0];
        String zoom = params[1];
        
        File dir = PathUtils.getCachePath(context);
        String name;
        String imagePath;
        // Boolean.valueOf is true only for "true" ignoring case; any other value, including null,
        // selects the plain image. The same string is also placed in the request URL.
        boolean isZoom = Boolean.valueOf(zoom);
        if (isZoom) {
            name = item.name + "Zoom.png";
            imagePath = "file://" + dir.getAbsolutePath() + File.separator + name;
        } else {
            name = item.name + ".png";
            imagePath = "file://" + dir.getAbsolutePath() + File.separator + name;
        }

        File file = new File(dir, name);

        // The name comes from item data, so a name such as "../x" would resolve outside the cache;
        // such items are saved unchanged and no request is made.
        if (!isInsideDir(dir, file)) {
            item.save();
            return item;
        }

        // A cached file is reused and only the path is set.
        if (file.exists()) {
            if (isZoom) {
                item.zoomName = imagePath;
            } else {
                item.imageName = imagePath;
            }
        } else {
            JSONObject errorParser = new JSONObject();
            try {
                // An item.type outside ITEM_TYPES throws an IndexOutOfBoundsException, caught
                // below.
                URL url = new URL(String.format(IMPORT_IMAGE_METHOD,
                        ITEM_TYPES[item.type], item.itemId, "1", zoom));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Cookie", AuthCookie);
    
                connection.connect();
    
                int responseCode = connection.getResponseCode();
                InputStream inputStream;
                if (responseCode == HttpURLConnection.HTTP_OK)
                    inputStream = connection.getInputStream();
                else
                    inputStream = connection.getErrorStream();
    
                StringBuffer stringBuffer = new StringBuffer();
    
                if (inputStream != null) {
                    char[] buffer = new char[512];
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHARSET));
                    int bytesRead;
    
                    while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
                        stringBuffer.append(buffer, 0, bytesRead);
                    }
    
                    reader.close();
                }
    
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The directory may not exist yet, and FileOutputStream cannot create missing
                    // parent directories.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), CHARSET));
                    writer.write(stringBuffer.toString());
                    writer.close();
                    
                    // The path is set only after the file is written, so a failed download leaves
                    // imageName or zoomName as it was.
                    if (isZoom) {
                        item.zoomName = imagePath;
                    } else {
                        item.imageName = imagePath;
                    }
                }
            } catch (MalformedURLException ex) {
                try {
                    errorParser.accumulate("ErrorMessage", ex.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ex.printStackTrace();
            } catch (IOException e) {
                try {
                    errorParser.accumulate("ErrorMessage", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                try {
                    errorParser.accumulate("ErrorMessage", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            } catch (Exception e) {
                try {
                    errorParser.accumulate("ErrorMessage", e.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }

        // Reached after the cache hit, the download and every caught exception alike.
        item.save();
        
        return item;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The base gets a
     * trailing separator so that "/cache2/a.png" does not count as inside "/cache". A failure to
     * resolve counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
