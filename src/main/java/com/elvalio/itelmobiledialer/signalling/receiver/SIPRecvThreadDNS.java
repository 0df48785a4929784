/*
 * Fetches signalling data over HTTPS in JSON form. The thread parks until setConnection hands it
 * an HttpsURLConnection, reads the whole response body as text, joins the "data" strings of the
 * "Answer" array, decodes them with ArrayEncoder and, after stripping the header, passes results
 * longer than 10 bytes to the provider. Each connection serves one response, because the loop
 * disconnects and clears it in finally, so a new connection must be supplied through setConnection
 * for every exchange. shutdown ends the loop by clearing running and waking the thread.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ArrayEncoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SIPRecvThreadDNS extends Thread {
    private HttpsURLConnection connection = null;
    volatile boolean running;
    /**
     * Starts true in both constructors and only resumeReceiving clears it; the run loop waits
     * while it is set or while no connection is present.
     */
    volatile boolean paused;
    private SIPProvider provider;

    public SIPRecvThreadDNS(SIPProvider provider, String name,
                            HttpsURLConnection connection) {
        super(name);
        this.provider = provider;
        this.connection = connection;

        running = true;
        paused = true;
    }

    /**
     * The connection is stored before paused is cleared and the thread notified, so the woken
     * thread finds it.
     */
    public void setConnection(HttpsURLConnection conn) {
        connection = conn;
        resumeReceiving();
    }

    public void resumeReceiving() {
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        ByteArray recvData = new ByteArray(2000);

        while (SIPProvider.threadsRunning && running) {
            recvData.reset();

            try {
                // Waits until resumed with a connection. The test is made under the monitor, so a
                // setConnection just before is not missed.
                synchronized (this) {
                    if (paused || connection == null)
                        this.wait();

                }
                BufferedInputStream is;
                BufferedReader r;
                try {
                    is = new BufferedInputStream(connection.getInputStream());
                    r = new BufferedReader(new InputStreamReader(is));
                } catch (IOException e) {
                    e.printStackTrace();
                    r = null;
                }
                StringBuilder total = new StringBuilder();
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line).append('\n');
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

                // An empty or non-JSON body makes this constructor throw JSONException, which the
                // outer catch swallows; finally still disconnects, so the pass ends with nothing
                // delivered.
                JSONObject jsonObj = new JSONObject(String.valueOf(total));
                // Extract data and append fragments
                String dataString = extractAnswerData(jsonObj);


                // Convert the data string to ByteArray
                recvData.copy(dataString.getBytes());

                // Decodes in place and returns the decoded length, which replaces the raw length.
                recvData.length = ArrayEncoder.decode(recvData.arr,
                        0, recvData.length);

                // Decoded payloads of 10 bytes or fewer are dropped without reaching the provider.
                if (recvData.length > 10) {
                    provider.stripHeader(recvData);
                    provider.onDataReceived(recvData);
                }

            } catch (InterruptedException e) {

            } catch (Exception e) {

            } finally {
                // Clearing the connection makes the next pass wait at the monitor until
                // setConnection supplies a new one.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        }

    }

    /**
     * Disconnecting fails a blocked read, notify ends a wait, and the 100 ms sleep gives the loop
     * time to see running false.
     */
    public void shutdown() {
        running = false;
        try {
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (this) {
            notify();
        }
        interrupt();
        try {
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public SIPRecvThreadDNS(SIPProvider provider, String name) {
        super(name);
        this.provider = provider;
        running = true;
        paused = true;
    }

    /**
     * Concatenates the answers in array order after removing every double quote, so data values
     * "ab" and "cd" written with their quote marks yield abcd. A response without an "Answer" key
     * yields an empty string.
     */
    private String extractAnswerData(JSONObject jsonObj) throws JSONException {
        StringBuilder dataBuilder = new StringBuilder();

        if (jsonObj.has("Answer")) {
            JSONArray answerArray = jsonObj.getJSONArray("Answer");
            for (int i = 0; i < answerArray.length(); i++) {
                JSONObject answerObj = answerArray.getJSONObject(i);
                String data = answerObj.getString("data").replaceAll("\"", "");
                dataBuilder.append(data);
            }
        }

        return String.valueOf(dataBuilder);
    }
}
