/*
 * Runs in the background as an Android service, finds the server by waiting for its address on a
 * multicast group, then keeps a TCP connection to it and exchanges JSON messages, one per line.
 * Each incoming line is parsed and passed to getDataFromMask, which adds, updates or removes
 * entries in the shared static Lists.vrMasks and tells the UI through local broadcasts on the
 * "ClientServiceMsg" action. Outgoing lines go through send, which needs the PrintWriter that the
 * loop thread creates after each connect. SendToMasks addresses a datagram to the selected masks.
 * The loop thread started in onCreate owns the socket, reader and writer, and disconnect closes
 * the streams and interrupts it.
 */
package fenronor.vrpult;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientService extends Service {
    /**
     * Socket to the server, replaced on each pass of the loop. It is null between closing the old
     * socket and opening a new one.
     */
    private Socket client;
    /**
     * Created on the loop thread after each connect. send skips its write while this is null, so a
     * line sent before the first connection is dropped.
     */
    private PrintWriter out;
    private String companyName;
    /**
     * Filled by LoadData from the "License" preferences. The default is 3 when the key is absent.
     */
    private int deviceLimit;

    /**
     * TCP port of the server that the loop connects to.
     */
    int MAIN_PORT = 6666;
    /**
     * UDP port that multicastReceiver binds before joining the BROADCAST_IP group.
     */
    int BROADCAST_PORT = 8888;
    String BROADCAST_IP = "224.0.0.3";
    /**
     * Server address last returned by multicastReceiver. It is empty when the wait failed.
     */
    String IP_ADDRES = "";
    String TEST_IP_ADDRES = "192.168.43.29";
    private boolean isConnected = false;
    /**
     * Reader for the server's lines. It is created anew on each connection, and disconnect closes
     * it from another thread.
     */
    BufferedReader in;

    /**
     * The connection loop. disconnect interrupts it, and the loop checks the flag at the top of
     * each pass and right after the multicast wait.
     */
    Thread thread;
    private FileWorkHelper fileWorkHelper;
    /**
     * Class handed to every WriteLog call in this service.
     */
    Class serviceClass;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceClass = getClass();
        fileWorkHelper = new FileWorkHelper(Settings.playlist);
        fileWorkHelper.WriteLog(serviceClass, "Launch ClientService");
        // LoadData logs through fileWorkHelper, so it must run after fileWorkHelper is created.
        LoadData();
        // The loop runs until disconnect interrupts it. Each pass waits for a server address,
        // reconnects, announces this device and reads lines until the stream ends or a handler
        // throws, then starts over.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // Each pass first reports "not connected" and empties the mask list, so the UI
                    // shows no masks while a server is being searched for.
                    sendBroadcastMasksAboutConnected("ClientServiceMsg", "isConnect", false);
                    Lists.vrMasks.clear();
                    // Blocks until a packet with exactly four dot-separated parts arrives, or
                    // returns an empty string when joining or receiving fails.
                    IP_ADDRES = multicastReceiver();
                    // An interrupt during the long multicast wait ends the loop here, before any
                    // connect attempt.
                    if (Thread.currentThread().isInterrupted()) break;
                    // Emptied again after the blocking wait, because the list is static and
                    // entries may have appeared while this thread waited.
                    Lists.vrMasks.clear();
                    try {
                        // The previous pass's socket is closed and nulled, so the connect loop
                        // below runs for the new address.
                        if (client != null) {
                            client.close();
                            client = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileWorkHelper.WriteLog(serviceClass, "Client socket error");
                        fileWorkHelper.WriteLog(serviceClass, "Error: " + e.getMessage());
                    }
                    // Retries with no pause until a connect succeeds. A failure only prints the
                    // trace, and the "connected" broadcast goes out only after a socket exists.
                    while (client == null) {
                        try {
                            client = new Socket(IP_ADDRES, MAIN_PORT);
                            sendBroadcastMasksAboutConnected("ClientServiceMsg", "isConnect", true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Autoflush is on, so each println in send goes out at once.
                        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(client.getOutputStream())), true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        fileWorkHelper.WriteLog(serviceClass, "OutputStreamWriter init error");
                        fileWorkHelper.WriteLog(serviceClass, "Error: " + e.getMessage());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        fileWorkHelper.WriteLog(serviceClass, "client stream is null");
                        fileWorkHelper.WriteLog(serviceClass, "Error: " + e.getMessage());
                    }
                    JSONObject jsonObj;
                    try {
                        // This "connecting" line is the first thing the server receives on each
                        // new connection. It uses the same status value that getDataFromMask
                        // treats as a device joining.
                        jsonObj = new JSONObject();
                        jsonObj.put("from", Datagram.fromDevice);
                        jsonObj.put("to", "server");
                        jsonObj.put("status", "connecting");
                        jsonObj.put("command", "");

                        jsonObj.put("batterylevel", -1);
                        jsonObj.put("temperaturelevel", -1);
                        send(jsonObj.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        fileWorkHelper.WriteLog(serviceClass, "JSON error");
                        fileWorkHelper.WriteLog(serviceClass, "Error: " + e.getMessage());
                    }

                    try {
                        in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        String data;
                        // Lines are handled one by one until the stream ends. An exception from a
                        // handler is logged and breaks out, and the outer loop then waits for a
                        // multicast address again.
                        while ((data = in.readLine()) != null && client.isConnected() && client != null) {
                            try {
                                getDataFromServer(data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                fileWorkHelper.WriteLog(serviceClass, "Input error");
                                fileWorkHelper.WriteLog(serviceClass, "Error: " + e.getMessage());
                                break;
                            }
                        }
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    // region Getting datagram from server
    private void getDataFromServer(String serverData) {
        JSONObject jsonObj = null;
        try {
            // A line that is not valid JSON is logged and dropped, and reading goes on with the
            // next line.
            jsonObj = new JSONObject(serverData);
        } catch (JSONException e1) {
            e1.printStackTrace();
            fileWorkHelper.WriteLog(serviceClass, "JSON input error");
            fileWorkHelper.WriteLog(serviceClass, "Error: " + e1.getMessage());
        }

        if (jsonObj != null) {
            try {
                // getDataFromMask returns non-null only when it has just added a mask from a
                // "connecting" line. In that case, if playlists come from masks, the pult sends
                // "getPlaylist" straight back to that mask's "from". The null client means masks
                // added here carry no Client.
                if (getDataFromMask(this, jsonObj, null) != null && Enums.playlistSource == PlaylistSource.MASK) {
                    JSONObject jsonGetPlaylistObj = new JSONObject();
                    jsonGetPlaylistObj.put("from", Datagram.fromDevice);
                    jsonGetPlaylistObj.put("to", jsonObj.getString("from"));
                    jsonGetPlaylistObj.put("status", "work");
                    jsonGetPlaylistObj.put("command", "getPlaylist");
                    jsonGetPlaylistObj.put("batterylevel", -1);
                    jsonGetPlaylistObj.put("temperaturelevel", -1);
                    send(jsonGetPlaylistObj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.fillInStackTrace();
            }
        }
    }

    /**
     * Applies one line of a mask to Lists.vrMasks, as the server's Client and this service both
     * read them. Returns the mask that a "connecting" line added, with client set on it, else null.
     */
    static VRMask getDataFromMask(Context context, JSONObject jsonObj, Client client) throws JSONException {
                // getString throws JSONException when "status" or "from" is missing, and the
                // callers catch it. The device id is the text after the colon, so "vrmask:12"
                // gives 12.
                if (jsonObj.getString("status").equals("connecting")) {
                    // A new mask is accepted while the list holds at most 100 entries, so the list
                    // can reach 101. A repeated "connecting" line from the same id adds a second
                    // entry, because nothing checks for duplicates.
                    if (jsonObj.getString("from").contains("vrmask") && Lists.vrMasks.size() <= 100) {
                        VRMask mask = new VRMask(Integer.valueOf(jsonObj.getString("from").split(":")[1]));
                        mask.setClient(client);
                        Lists.vrMasks.add(mask);
                        // In CINEMA mode every joining mask starts selected, so SendToMasks
                        // includes it without a tap. In the other modes it starts unselected.
                        if (Enums.cinemaModes == CinemaModes.CINEMA) {
                            // The index size - 1 still points at the new mask here, because SortAZ
                            // reorders the list only afterwards.
                            Lists.vrMasks.get(Lists.vrMasks.size() - 1).setSelect(true);
                        } else {
                            Lists.vrMasks.get(Lists.vrMasks.size() - 1).setSelect(false);
                        }
                        Lists.SortAZ();
                        sendBroadcastMasks(context, "ClientServiceMsg", "resize");
                        return mask;
                    }
                } else if (jsonObj.getString("status").equals("work")) {
                    // A "work" line from an id that is not in the list matches nothing and falls
                    // through to return null with no effect.
                    int id = Integer.valueOf(jsonObj.getString("from").split(":")[1]);
                    for (int i = 0; i < Lists.vrMasks.size(); i++) {
                        if (id == Lists.vrMasks.get(i).getDeviceId()) {
                            // Keys missing from the line reset fields to defaults: battery -1,
                            // duration 100, progress 0, name "no name", answers empty. Each setter
                            // returns whether its value changed.
                            boolean isChangeBatery = Lists.vrMasks.get(i).setBatteryLevel(jsonObj.has("batterylevel") ? jsonObj.getInt("batterylevel") : -1);
                            boolean isChangeDuration = Lists.vrMasks.get(i).setVideoDuration(jsonObj.has("VideoDuration") ? jsonObj.getInt("VideoDuration") : 100);
                            boolean isChangeProgress = Lists.vrMasks.get(i).setVideoProgress(jsonObj.has("VideoProgress") ? jsonObj.getInt("VideoProgress") : 0);
                            boolean isChangeVideoName = Lists.vrMasks.get(i).setVideoName(jsonObj.has("VideoName") ? jsonObj.getString("VideoName") : "no name");
                            boolean isChangeQuizAnswers = Lists.vrMasks.get(i).setAnswers(jsonObj.has("quizAnswer") ? jsonObj.getString("quizAnswer") : "");
                            // Status and text progress are stored but left out of isChange, so a
                            // change only in them sends no position broadcast.
                            Lists.vrMasks.get(i).setVideoStatus(jsonObj.has("VideoStatus") ? jsonObj.getString("VideoStatus") : "status");
                            boolean isChange = (isChangeBatery || isChangeDuration || isChangeVideoName || isChangeProgress || isChangeQuizAnswers);
                            Lists.vrMasks.get(i).setVideoTextProgress(jsonObj.has("VideoTextProgress") ? jsonObj.getString("VideoTextProgress") : "xx:xx");
                            // A reported battery under 5 with progress under 10 removes the mask,
                            // and nothing more is done with it.
                            if (jsonObj.has("batterylevel") && jsonObj.getInt("batterylevel") < 5 && jsonObj.optInt("VideoProgress") < 10) {
                                moduleDisconnect(context, id);
                                return null;
                            }
                            // Only a playlist not yet known rebuilds the pult's playlist, which asks the
                            // masks for theirs again.
                            if (jsonObj.has("playlist") && Lists.vrMasks.get(i).setPlaylist(jsonObj.getString("playlist"))) {
                                sendBroadcastMasks(context, "ClientServiceMsg", "playlistNotify");
                            }
                            if (isChange) {
                                // The position broadcast carries index i in the current sorted
                                // list, so receivers can refresh that one row.
                                sendBroadcastMasks(context, "ClientServiceMsg", i);
                            }
                            return null;
                        }
                    }
                } else if (jsonObj.getString("status").equals("disconnect")) {
                    // A "disconnect" from an id that is not in the list has no effect.
                    moduleDisconnect(context, Integer.valueOf(jsonObj.getString("from").split(":")[1]));
                }
                return null;
    }
    // endregion

    static void moduleDisconnect(Context context, int id) {
        // Only the first entry with a matching id is removed. A "resize" broadcast is sent only
        // when something was removed.
        for (int i = 0; i < Lists.vrMasks.size(); i++) {
            if (id == Lists.vrMasks.get(i).getDeviceId()) {
                Lists.vrMasks.remove(i);
                sendBroadcastMasks(context, "ClientServiceMsg", "resize");
                break;
            }
        }
    }

    static void sendBroadcastMasks(Context context, String action, String message) {
        Intent transferIntent = new Intent(action);
        transferIntent.putExtra("action", "notifyList");
        // Receivers of "notifyList" get either this "actionType" string or the "position" int from
        // the overload below.
        transferIntent.putExtra("actionType", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(transferIntent);
    }

    private static void sendBroadcastMasks(Context context, String action, int position) {
        Intent transferIntent = new Intent(action);
        transferIntent.putExtra("action", "notifyList");
        transferIntent.putExtra("position", position);
        LocalBroadcastManager.getInstance(context).sendBroadcast(transferIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent
        if (intent != null && intent.hasExtra("Action")) {
            // Only the "DatagramSend" action is acted on, and its JSON text comes in the
            // "Datagram" extra.
            if (intent.getStringExtra("Action").equals("DatagramSend")) {
                SendToMasks(intent.getStringExtra("Datagram"));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The Binder returned here exposes no methods of this service to the clients that bind.
        return new Binder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // The connection is torn down before the base class finishes destroying the service.
        disconnect();
        super.onDestroy();
    }

    void disconnect() {
        if (out != null)
            out.close();
        if (in != null)
            try {
                in.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        if (thread != null) {
            thread.interrupt();
        }
    }

    void LoadData() {
        fileWorkHelper.WriteLog(getClass(), "Loading data...");
        SharedPreferences sPref = getSharedPreferences("License", MODE_PRIVATE);
        // Without stored values, the limit is 3 and the company name is empty.
        deviceLimit = sPref.getInt("DeviceSupportCount", 3);
        companyName = sPref.getString("CompanyName", "");
        fileWorkHelper.WriteLog(getClass(), "Finish data loading.");
    }

    private void sendBroadcastMasks(String action) {
        Intent transferIntent = new Intent(action);
        transferIntent.putExtra("action", "notifyList");
        LocalBroadcastManager.getInstance(this).sendBroadcast(transferIntent);
    }

    private void sendBroadcastMasksAboutConnected(String action, String msg, boolean isConnect) {
        Intent transferIntent = new Intent(action);
        // The "action" extra is "isConnect" rather than "notifyList", so receivers on the same
        // action can tell connection state apart from list updates.
        transferIntent.putExtra("action", "isConnect");
        transferIntent.putExtra("isConnect", isConnect);
        LocalBroadcastManager.getInstance(this).sendBroadcast(transferIntent);
    }

    /**
     * Sends the Datagram that came with the intent off the main thread, since Android forbids
     * network I/O there. Selected ids 3 and 7 give "to" "vrmask:3,7". With none selected,
     * substring(0, -1) throws and nothing is sent.
     */
    void SendToMasks(final String datagram) {
        Thread sendThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String sendIds = "";
                    for (int i = 0; i < Lists.vrMasks.size(); i++) {
                        if (Lists.vrMasks.get(i).isSelect()) {
                            // Ids are joined in list order, each followed by a comma that
                            // substring strips below.
                            sendIds += Lists.vrMasks.get(i).getDeviceId() + ",";
                        }
                    }
                    // A datagram that is not valid JSON throws here. getStackTrace in the catch
                    // only reads the trace, so any failure ends the thread without output.
                    JSONObject line = new JSONObject(datagram);
                    line.put("to", "vrmask:" + sendIds.substring(0, sendIds.length() - 1));
                    send(line.toString());
                } catch (Exception ex) {
                    ex.getStackTrace();
                }
            }
        });
        sendThread.start();
        sendThread.interrupt();
    }

    // region SMART BROADCAST
    protected String multicastReceiver() {
        // Stays empty unless a packet passes the check below, and the empty value is what the
        // caller gets on failure.
        String serverAddress = "";
        InetAddress group = null;
        try {
            // If the lookup fails, group stays null and joinGroup then throws into the catch
            // below.
            group = InetAddress.getByName(BROADCAST_IP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        MulticastSocket s = null;
        try {
            s = new MulticastSocket(BROADCAST_PORT);
            s.joinGroup(group);
            do {
                // A fresh buffer each time, so a shorter packet leaves no bytes of a longer one.
                byte[] message = new byte[256];
                DatagramPacket packet = new DatagramPacket(message, message.length);
                // No timeout is set, so this blocks until a packet arrives on the port.
                s.receive(packet);
                StringBuilder str = new StringBuilder();
                // Zero bytes are skipped wherever they appear, and each remaining byte is cast to
                // a char. Only single-byte text comes through unchanged.
                for (byte aMessage : message) {
                    if (aMessage != 0) {
                        str.append((char) aMessage);
                    }
                }

                System.out.println("Socket 1 received msg: " + str);
                // Важное условие для отсеивания широковещательных пакетов мультикасты которые не несут в себе IP адрес сервера а трубку или что-то другое
                if (str.toString().split("\\.").length == 4) {
                    serverAddress = str.toString();
                    break;
                }
            }
            while (true);
        } catch (Exception e) {
            if (s != null) {
                try {
                    s.leaveGroup(group);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                s.close();
            }
            e.printStackTrace();
        }
        // On a normal exit the group is left and the socket closed before the address is returned.
        try {
            s.leaveGroup(group);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        s.close();
        return serverAddress;
    }
    // endregion

    void send(String message) {
        // Called both from the loop thread and from SendToMasks threads, and it writes one line
        // per message.
        if (out != null) {
            out.println(message);
        }
    }
}
