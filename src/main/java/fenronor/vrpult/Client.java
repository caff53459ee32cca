/*
 * Wraps one accepted socket. The constructor opens an autoflushing writer and starts a reader
 * thread; that thread parses each line as JSON and routes it by its "from" field until the stream
 * ends, then calls remove. Pult lines flip the isPult flag, which also decides how a read timeout
 * is treated. The mask bound to this connection comes from ClientService.getDataFromMask, and
 * remove later takes that same mask out of Lists.vrMasks.
 */
package fenronor.vrpult;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONObject;

/**
 * One connection accepted by ServerSide: a mask, or a pult in client mode. A mask's JSON lines
 * update its VRMask in Lists.vrMasks and are passed on to every connected pult; a pult's lines go
 * on to each mask that their "to" names.
 */
public class Client {

    private Socket socket;
    private PrintWriter out;
    private Context context;
    private VRMask mask;
    private boolean isPult = false;
    /**
     * Every event and error of this connection is logged through this helper, tagged with
     * ownClass, instead of being thrown.
     */
    private final FileWorkHelper fwh;
    private Class ownClass = getClass();

    Client(Socket socket, int index, MainActivity mainActivity, Context context) {
        this.socket = socket;
        this.context = context;
        fwh = new FileWorkHelper(Settings.playlist);
        fwh.WriteLog(ownClass, "Client " + index + " from " + socket.getInetAddress());
        try {
            // With autoflush each println goes out at once. If the stream can't be opened, out
            // stays null, send does nothing and the reader still starts.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
        } catch (IOException e) {
            fwh.WriteLog(ownClass, "Error: " + e.getMessage());
        }
        // Reading runs on its own thread so the constructor returns right away. That thread
        // decides how long the connection lives and calls remove when it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }).start();
    }

    private void read() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            while (true) {
                String data;
                try {
                    data = in.readLine();
                } catch (SocketTimeoutException e) {
                    // A pult says nothing between commands; a mask that is silent for the
                    // socket's timeout is gone.
                    if (isPult) continue;
                    break;
                }
                // null means the peer closed its side; the loop ends and remove runs.
                if (data == null) break;
                getData(data);
            }
        } catch (IOException e) {
            fwh.WriteLog(ownClass, "Error: " + e.getMessage());
        }
        remove();
    }

    private void getData(String data) {
        try {
            JSONObject jsonObj = new JSONObject(data);
            // getString throws when "from" is missing, so such a line is logged as an input error
            // and skipped while the connection stays open.
            String from = jsonObj.getString("from");
            if (from.contains("vrpult")) {
                if (!isPult) {
                    isPult = true;
                    // A pult that joins late learns of the masks already here.
                    for (int i = 0; i < Lists.vrMasks.size(); i++) {
                        JSONObject connecting = new JSONObject();
                        connecting.put("from", "vrmask:" + Lists.vrMasks.get(i).getDeviceId());
                        connecting.put("to", from);
                        connecting.put("status", "connecting");
                        send(connecting.toString());
                    }
                }
                String to = jsonObj.optString("to");
                // Only commands addressed to masks are relayed; a missing "to" reads as "" and the
                // line goes nowhere.
                if (!to.contains("vrmask:")) return;
                // The part after the colon is a comma list of ids: "vrmask:4,5" reaches masks 4
                // and 5, and trimming lets "vrmask:4, 5" match as well. A matching mask without a
                // client of its own is skipped.
                for (String id : to.split(":")[1].split(",")) {
                    for (int i = 0; i < Lists.vrMasks.size(); i++) {
                        VRMask vrMask = Lists.vrMasks.get(i);
                        if (String.valueOf(vrMask.getDeviceId()).equals(id.trim()) && vrMask.getClient() != null) {
                            vrMask.getClient().send(data);
                        }
                    }
                }
            } else if (from.contains("vrmask")) {
                VRMask added = ClientService.getDataFromMask(context, jsonObj, this);
                // A null return keeps the mask bound earlier, so later status lines never unbind
                // this connection from its mask.
                if (added != null) mask = added;
                for (int i = 0; i < ServerSide.clients.size(); i++) {
                    // The line goes to pults unchanged, so a client-mode pult receives exactly the
                    // JSON this server got.
                    if (ServerSide.clients.get(i).isPult) ServerSide.clients.get(i).send(data);
                }
            }
        } catch (Exception e) {
            // A malformed or unroutable line costs only that line; the read loop carries on.
            fwh.WriteLog(ownClass, "Input error: " + e.getMessage());
        }
    }

    void send(String message) {
        if (out != null) {
            out.println(message);
        }
    }

    /**
     * Closes the connection and takes this client's mask out of the list.
     */
    void remove() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // List removal returns false when the mask is already gone, so the resize broadcast goes
        // out only for a real removal.
        if (mask != null && Lists.vrMasks.remove(mask)) {
            ClientService.sendBroadcastMasks(context, "ClientServiceMsg", "resize");
        }
    }
}
