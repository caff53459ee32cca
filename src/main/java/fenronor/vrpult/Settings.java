/*
 * Holds app-wide settings in static fields and persists them in the private SharedPreferences file
 * "Settings". saveSettings writes every field plus Enums.playlistSource as an integer code.
 * LoadSettings reads them back and also sets Enums.networkState from asServer. The change methods
 * update one field in memory and broadcast a local "SettingsChanged" intent with changed=true.
 */
package fenronor.vrpult;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

public class Settings {

    static String playlist = "/storage/emulated/0/360Content";
    static int playlistSize = 30;
    static int columnCount = 1;
    static boolean asServer = true;
    static boolean isSyncronisationPlaylist = false;
    static int updateDeviceListTime = 2;

    static int ftp_port = 21;
    static String ftp_server_ip = "203.0.113.10";
    static String ftp_username = "FTP_USER_PLACEHOLDER";
    static String ftp_password = "FTP_PASSWORD_PLACEHOLDER";
    static String ftp_url = "";
    static String pultName = "name";



    static void saveSettings(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();

        editor.putInt("TextSize", playlistSize);
        // The source is stored as an integer, FILE 0, MASK 1, FOLDER 2, SERVER 3, and LoadSettings
        // must decode it with the same mapping.
        switch (Enums.playlistSource) {
            case FILE: editor.putInt("playlistSourceType",0);break;
            case MASK: editor.putInt("playlistSourceType",1);break;
            case FOLDER: editor.putInt("playlistSourceType",2);break;
            case SERVER: editor.putInt("playlistSourceType",3);break;
        }
        editor.putInt("ColumnCount", columnCount);
        editor.putString("pultName", pultName);

        editor.putString("playlist", playlist);

        editor.putBoolean("asServer", asServer);
        editor.putBoolean("isSyncronisationPlaylist", isSyncronisationPlaylist);

        editor.putInt("UpdateDeviceListTime", updateDeviceListTime);

        editor.putString("ftp_ip", ftp_server_ip);
        editor.putInt("ftp_port", ftp_port);
        editor.putString("ftp_username", ftp_username);
        editor.putString("ftp_password", ftp_password);
        editor.putString("ftp_url", ftp_url);

        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

    /**
     * Changes memory only; nothing is persisted until saveSettings runs.
     */
    static void changeTextSize(int textSize, Context context) {
        playlistSize = textSize;
        Intent intent = new Intent("SettingsChanged");
        intent.putExtra("changed", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    static void LoadSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);

        // Defaults for missing keys differ from some field initializers: TextSize falls back to
        // 21, not 30, and pultName to "VR Pult", not "name".
        playlistSize = sp.getInt("TextSize", 21);
        updateDeviceListTime = sp.getInt("UpdateDeviceListTime", 2);

        columnCount = sp.getInt("ColumnCount", 1);
        pultName = sp.getString("pultName","VR Pult");

        playlist  = sp.getString("playlist","/storage/emulated/0/360Content");

        asServer = sp.getBoolean("asServer",true);
        // networkState is derived, not stored: true gives SERVER and false gives CLIENT.
        Enums.networkState = asServer?NetworkState.SERVER:NetworkState.CLIENT;
        isSyncronisationPlaylist = sp.getBoolean("isSyncronisationPlaylist", false);

        // Codes mirror saveSettings. A missing key gives 0, which is FILE, and an unknown code
        // matches no case and leaves playlistSource unchanged.
        switch (sp.getInt("playlistSourceType", 0)) {
            case 0: Enums.playlistSource = PlaylistSource.FILE;break;
            case 1: Enums.playlistSource = PlaylistSource.MASK;break;
            case 2:Enums.playlistSource = PlaylistSource.FOLDER;break;
            case 3: Enums.playlistSource = PlaylistSource.SERVER;break;
        }
        ftp_server_ip = sp.getString("ftp_ip", "203.0.113.10");
        ftp_port =  sp.getInt("ftp_port", 21);
        ftp_username =  sp.getString("ftp_username", "FTP_USER_PLACEHOLDER");
        ftp_password =  sp.getString("ftp_password", "FTP_PASSWORD_PLACEHOLDER");
        ftp_url =  sp.getString("ftp_url", "");
    }

    public static void changeColumnCount(Context context, Integer columnCount) {
        Settings.columnCount = columnCount;
        Intent intent = new Intent("SettingsChanged");
        intent.putExtra("changed", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void setDeviceListUpdateTime(Context context, Integer updateDeviceListTime) {
        Settings.updateDeviceListTime = updateDeviceListTime;
        Intent intent = new Intent("SettingsChanged");
        intent.putExtra("changed", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
