package fenronor.vrpult;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ServerSide extends AsyncTask<ServerSocket, Socket, Socket> {

    private ServerSocket server;
    private Socket client;
    private boolean isRun = false;
    private Integer port = 6666;
    private Class ownClass = getClass();
    /**
     * clients and clientsSockets stay index-aligned: entry i of one belongs to entry i of the
     * other, so they are added and removed together.
     */
    static ArrayList<Client> clients = new ArrayList<>();
    static ArrayList<Socket> clientsSockets = new ArrayList<>();
    private int deviceLimit = 1;

    @SuppressLint("StaticFieldLeak")
    private MainActivity mainActivity;
    private final FileWorkHelper fwh;

    ServerSide(Context c, MainActivity mainActivity,int devCount) {
        this.mainActivity = mainActivity;
        fwh = new FileWorkHelper(Settings.playlist);
        mContext = c;
        deviceLimit = devCount;
        // execute() runs doInBackground on the AsyncTask executor, so construction starts binding
        // the port at once; an AsyncTask can be executed only once.
        execute();
    }

    private Context mContext;

    @Override
    protected Socket doInBackground(ServerSocket... serverSockets) {
        try {
            server = new ServerSocket(port);
        } catch (IOException e) {
            // If binding fails (as when a server of this app already runs), nothing is announced
            // or accepted here.
            fwh.WriteLog(ownClass, "Port " + port + " is busy");
            return null;
        }

        fwh.WriteLog(ownClass, "Launch multicast thread");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        String ip = Formatter.formatIpAddress(((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress());
                        if (ip.equals("0.0.0.0")) ip = "192.168.43.1";

                        fwh.WriteLog(ownClass, "launch server on:" + ip);
                        final String finalIp = ip;
                        InetAddress address = null;
                        try {
                            address = InetAddress.getByName("224.0.0.3");
                        } catch (UnknownHostException e) {

                            e.printStackTrace();
                            fwh.WriteLog(ownClass, e.getMessage());
                        }
                        final InetAddress finalAddr = address;
                        // Every 1000 ms a fresh DatagramSocket sends the IP text as bytes, and
                        // try-with-resources closes it after each send.
                        new Timer().scheduleAtFixedRate(new TimerTask() {

                            @Override
                            public void run() {
                                try (DatagramSocket clientSocket = new DatagramSocket()) {
                                    DatagramPacket packet = new DatagramPacket(finalIp.getBytes(), finalIp.getBytes().length, finalAddr, 8888);
                                    try {
                                        clientSocket.send(packet);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        fwh.WriteLog(ownClass, "Sending multicast msg error: " + e.getMessage());
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    fwh.WriteLog(ownClass, "Sending multicast msg finish: " + e.getMessage());
                                }
                            }
                        }, 0, 1000);
                    }
                }

        ).start();


        // Accepting runs on a Timer thread, so doInBackground returns right after scheduling.
        // accept blocks, so each tick takes at most one connection, and fixed-rate ticks pile up
        // behind a blocked one.
        new Timer().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    isRun = true;
                    Socket socket = server.accept();
                    // A read on this socket that waits longer than 5000 ms throws
                    // SocketTimeoutException.
                    socket.setSoTimeout(5000);
                    boolean have = false;
                    // Connections that have closed make room for new ones.
                    for (int i = clientsSockets.size() - 1; i >= 0; i--) {
                        if (clientsSockets.get(i).isClosed()) {
                            clientsSockets.remove(i);
                            clients.remove(i);
                        }
                    }
                    //не допускаем повторных коннектов с одного источника
                    for (int i = 0; i < clientsSockets.size(); i++) {
                        if (clientsSockets.get(i).getInetAddress().equals(socket.getInetAddress())) {
                            have = true;
                            break;
                        }
                    }
                    // size() <= deviceLimit admits up to deviceLimit+1 sockets: with deviceLimit
                    // 1, the first and second are kept and a third is closed. Client receives the
                    // new list size, which is 1 for the first.
                    if (!have && clientsSockets.size() <= deviceLimit) {
                        clientsSockets.add(socket);
                        clients.add(new Client(socket, clientsSockets.size(), mainActivity, mContext));
                    } else {
                        socket.close();
                    }
                } catch (Exception e) {
                    e.fillInStackTrace();
                    fwh.WriteLog(ownClass, e.getMessage(), true);
                    // Any exception, including one from accept, tears down all connections; the
                    // timer keeps running and calls accept again on the next tick.
                    EscapeServer();
                }
            }
        }, 0, 1000);
        return null;
    }

    /**
     * Closes every stored socket, then removes every Client, catching each failure so one entry
     * cannot stop the rest. The lists are not emptied here; closed sockets are pruned on the next
     * accept.
     */
    private void EscapeServer() {
        for (Socket socket : clientsSockets) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        for (Client client : clients) {
            try {
                client.remove();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            if (client != null) {
                client.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Lists.vrMasks.clear();
        isRun = false;
    }

}
