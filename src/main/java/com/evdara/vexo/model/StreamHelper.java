package com.evdara.vexo.model;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class StreamHelper {
    private static int BUFFER_SIZE = 32768;

    /**
     * Decodes with the platform default charset. Returns null only if the first read throws; a
     * later IOException returns the text read so far.
     */
    public static String readStringFromStream(InputStream input) {
        StringBuilder data = null;
        try {
            InputStreamReader reader = new InputStreamReader(input);
            char[] buffer = new char[BUFFER_SIZE];
            int read = reader.read(buffer);

            data = new StringBuilder();
            // read returns -1 only at end of stream.
            while (read >= 0) {
                data.append(buffer, 0, read);
                read = reader.read(buffer);
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // whatever was read before the failure is still returned
        } catch (IOException e) {
            // whatever was read before the failure is still returned
        } finally {
            // A failed read skips reader.close(), so the stream is closed here as well.
            try {
                input.close();
            } catch (IOException e) {
            }
        }

        return data == null ? null : data.toString();
    }

    /**
     * Null for an unreadable stream or for text that is not a JSON array.
     */
    public static JSONArray readJSONArrayFromStream(InputStream input) {
        String data = readStringFromStream(input);
        JSONArray toRet = null;
        if (data != null) {
            try {
                toRet = new JSONArray(data);
            } catch (JSONException e) {
                toRet = null;
            }
        }

        return toRet;
    }
}
