/*
 * Sends one blocking HTTP request with HttpURLConnection and wraps the status code and the whole
 * response body in a NetworkResponse. For GET, HEAD and DELETE the parameters go into the query
 * string and any multipart parts are dropped. Other methods send a body: url-encoded form data,
 * or, when parts are given, a multipart/form-data body of text parameters followed by binary
 * parts. MultipartParameter carries the raw bytes and part headers for one file part.
 */
package com.evdara.vexo.model.web;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * returns null if no response stream is available
 */
public class NetworkRequest {

    static final int READ_BUFFER_SIZE = 1024;

    /**
     * Must not occur inside any part's data, or the receiver will split the body in the wrong
     * place.
     */
    private static final String MULTIPART_BOUNDARY = "Boundary+0xAbCdEfGbOuNdArY";
    private static final String MULTIPART_NEWLINE = "\r\n";

    private static final String MULTIPART_INITIAL_BOUNDARY =
            "--" + MULTIPART_BOUNDARY + MULTIPART_NEWLINE;


    /**
     * Starts with CRLF so it also ends the content of the preceding part.
     */
    private static final String MULTIPART_MIDDLE_BOUNDARY =
            MULTIPART_NEWLINE + MULTIPART_INITIAL_BOUNDARY;
    /**
     * Closing delimiter of CRLF, dashes, boundary, dashes and CRLF, which ends the whole body.
     */
    private static final String MULTIPART_FINAL_BOUNDARY =
            MULTIPART_NEWLINE + "--" +
                    MULTIPART_BOUNDARY + "--" + MULTIPART_NEWLINE;


    public static NetworkResponse makeNetworkRequest(String requestType, String baseUrl,
                                                     String requestUrl, List<NameValuePair> params)
                                                    throws IOException {
        // Sends without any file parts.
        return makeNetworkRequest(requestType, baseUrl, requestUrl, params, null);
    }


    private static final Set<String> URI_PARAMETER_REQUEST_TYPES = new HashSet<String>(
            Arrays.asList("GET", "HEAD", "DELETE"));

    public static NetworkResponse makeNetworkRequest(String requestType, String baseUrl,
                                                     String requestUrl, List<NameValuePair> params,
                                                     List<MultipartParameter> multiparts) throws IOException {
        HttpURLConnection connection;
        // A null method means GET; any letter case is accepted because the method is uppercased
        // before the checks below.
        requestType = requestType == null ? "GET" : requestType.toUpperCase();
        if (multiparts == null) {
            multiparts = new ArrayList<MultipartParameter>();
        }

        if (URI_PARAMETER_REQUEST_TYPES.contains(requestType)) {
            // This clears the list the caller passed in, not a copy.
            multiparts.clear();
        }

        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }

        // Joined by plain concatenation, so baseUrl or requestUrl must supply the separating
        // slash.
        String fullUrl = baseUrl + requestUrl;

        if (params.size() > 0 && URI_PARAMETER_REQUEST_TYPES.contains(requestType)) {
            // For example, params a=1 and b="x y" give ?a=1&b=x+y.
            fullUrl += "?" + URLEncodedUtils.format(params, "UTF-8");
        }

        URL url = new URL(fullUrl);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(requestType);


        if (!URI_PARAMETER_REQUEST_TYPES.contains(requestType)) {
            // we generally want input, and these methods write a body
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Without parts, the parameters are sent url-encoded in the body; an empty parameter
            // list sends an empty body.
            if (multiparts.size() == 0) {
                // write form data
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF8"));
                httpOut.write(URLEncodedUtils.format(params, "UTF-8"));
                httpOut.flush();
                httpOut.close();
            } else {

                // write form data
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" +
                        MULTIPART_BOUNDARY);

                BufferedWriter httpOut = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF8"));

                for (NameValuePair param : params) {
                    // Only the first text parameter opens with the initial boundary; each later
                    // one starts with CRLF to close the previous value.
                    String line = params.indexOf(param) == 0 ?
                        MULTIPART_INITIAL_BOUNDARY :
                        MULTIPART_MIDDLE_BOUNDARY;

                    // write out the line boundary
                    httpOut.write(line);

                    httpOut.write("Content-Disposition: form-data; name=\"" +
                            param.getName() + "\"" + MULTIPART_NEWLINE +
                            MULTIPART_NEWLINE);
                    httpOut.write(param.getValue());
                }

                for (MultipartParameter param : multiparts) {
                    // A file part opens the body only when there were no text parameters before
                    // it.
                    String line = params.size() == 0 && multiparts.indexOf(param) == 0 ?
                            MULTIPART_INITIAL_BOUNDARY :
                            MULTIPART_MIDDLE_BOUNDARY;
                    httpOut.write(line);

                    for (NameValuePair nameValuePair : param.getHeaders()) {
                        httpOut.write(nameValuePair.getName() + ": " + nameValuePair.getValue() + "\r\n");
                    }

                    httpOut.write("\r\n");
                    // The writer is flushed before the raw bytes go straight to the connection's
                    // stream, so the headers reach the stream ahead of the data.
                    httpOut.flush();
                    connection.getOutputStream().write(param.getData());
                }

                httpOut.write(MULTIPART_FINAL_BOUNDARY);
                httpOut.flush();
                httpOut.close();
            }
        }

        BufferedReader httpIn;
        try {
            // HttpURLConnection throws here for error statuses such as 404, so the error stream is
            // read instead to keep the server's body.
            httpIn = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
        } catch (IOException ex) {
            InputStream error = connection.getErrorStream();
            if (error == null) {
                // When neither stream is available, the method returns null instead of a response.
                return null;
            }

            httpIn = new BufferedReader(new InputStreamReader(error, "UTF8"));
        }

        StringBuilder readData = new StringBuilder();
        char[] readBuffer = new char[READ_BUFFER_SIZE];

        int charsRead = httpIn.read(readBuffer);
        while (charsRead != -1) {
            readData.append(readBuffer, 0, charsRead);
            charsRead = httpIn.read(readBuffer);
        }

        httpIn.close();
        // The whole body is returned as one string decoded as UTF-8, alongside the status code.
        return new NetworkResponse(connection.getResponseCode(), readData.toString());
    }

    /**
     * One binary part whose headers are written in insertion order, Content-Disposition first and
     * then Content-Type.
     */
    public static class MultipartParameter {

        private byte[] mData;
        private List<NameValuePair> mHeaders = new ArrayList<NameValuePair>();

        private MultipartParameter() {
        }

        public MultipartParameter(byte[] data, String name, String fileName, String contentType) {
            this();
            mData = data;
            // The name and file name are placed inside quotes exactly as given.
            mHeaders.add(new BasicNameValuePair("Content-Disposition", "form-data; name=\"" +
                    name + "\"; filename=\"" + fileName + "\""));
            mHeaders.add(new BasicNameValuePair("Content-Type", contentType));
        }

        public byte[] getData() {
            return mData;
        }


        public List<NameValuePair> getHeaders() {
            return mHeaders;
        }
    }

}
