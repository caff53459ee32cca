/*
 * Moves update packages between the device and an FTP server through Apache Commons Net, and picks
 * the newest release name found there. Download, UploadToFTP and files_list each open their own
 * connection with the host, port and credentials from Settings. After a successful login each
 * switches to passive mode and binary type, and each disconnects in a finally block, so no
 * connection outlives a call. Release names are read as a prefix, "_v", a dotted version and a
 * four-character ".apk" tail, and the two isUpToDateVersion methods compare the dotted parts as
 * integers.
 */
package fenronor.vrpult;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPClients {

    static final String ThisVersion = "2.0.12";

    private String localPath;
    /**
     * This is the remote name used when the one-argument constructor leaves it unchanged, and it
     * is resolved against the server's current directory after login.
     */
    private String fileName = "bee2019.apk";

    FTPClients(String localPath) {
        this.localPath = localPath;
    }

    FTPClients(String localPath, String fileName) {
        this.localPath = localPath;
        this.fileName = fileName;
    }

    public boolean Download() {

        FTPClient con = new FTPClient();
        boolean result = false;
        try {
            con.connect(Settings.ftp_server_ip, Settings.ftp_port);
            if (con.login(Settings.ftp_username, Settings.ftp_password)) {
                con.enterLocalPassiveMode(); // important!
                con.setFileType(FTP.BINARY_FILE_TYPE);
                // Opening the stream creates or truncates localPath before retrieval, so a failed
                // transfer can leave an empty or partial file there.
                try (OutputStream out = new FileOutputStream(new File(localPath))) {
                    result = con.retrieveFile(fileName, out);
                }
                if (result) {
                    Log.v("download result", "succeeded");
                }
                con.logout();
            }
        } catch (Exception e) {
            Log.v("download result", "failed");
            e.printStackTrace();
            return false;
        } finally {
            disconnect(con);
        }
        return result;
    }

    /**
     * Returns true when the release's version is not newer than ThisVersion. For example,
     * "Pult_v2.0.13.apk" gives "2.0.13", parts 2 and 0 tie, and 13 > 12 returns false. A "!" after
     * "_v", or a version longer than six characters, counts as newer, and a name without "_v"
     * throws.
     */
    boolean isUpToDateVersion(String lastVersion){
        String lastVersionIn = lastVersion.split("_v")[1];
        if (lastVersionIn.contains("!")) {
            return false;
        }
        lastVersionIn = lastVersionIn.substring(0, lastVersionIn.length() - 4);// убираем .apk
        if (6 < lastVersionIn.length()) {//проверка на символы  (такая запись не позволит обновления в случае 2.0.10.0.1 например)
            return false;
        } else {
            if (ThisVersion.equals(lastVersionIn)) {
                return true;
            }
            String[] arr1 = lastVersionIn.split("\\.");
            String[] arr2 = ThisVersion.split("\\.");
            // Parts are compared as integers, so "2.0.9" is older than "2.0.12" because 9 < 12. If
            // all shared parts tie, the version counts as not newer.
            for (int i = 0; i < arr1.length && i < arr2.length; i++) {
                if (6 <= i) {
                    break;
                }
                if (Integer.valueOf(arr1[i]) > Integer.valueOf(arr2[i])) {
                    return false;
                }
                if (Integer.valueOf(arr1[i]) < Integer.valueOf(arr2[i])) {
                    return true;
                }
            }
            return true;
        }
    }

    /**
     * Returns the newer of two release names. A bare second version is first rebuilt with the
     * first name's prefix, so "2.0.12" against "Pult_v2.0.13.apk" becomes "Pult_v2.0.12.apk", and
     * then 13 > 12 returns the first name.
     */
    String isUpToDateVersion(String FTPlastVersion, String GooglePlayLastVersion){
        String FTPVersion = FTPlastVersion.split("_v")[1];
        if (!GooglePlayLastVersion.contains("Pult")){
            GooglePlayLastVersion = FTPlastVersion.split("_v")[0] + "_v" + GooglePlayLastVersion + ".apk";
        }
        String GooglePlayVersion = GooglePlayLastVersion.split("_v")[1];

        if (FTPVersion.contains("!")) {
            return FTPlastVersion;
        }
        FTPVersion = FTPVersion.substring(0, FTPVersion.length() - 4);// убираем .apk
        GooglePlayVersion = GooglePlayVersion.substring(0, GooglePlayVersion.length()-4);

        // A longer version wins without comparing parts, so "2.0.10" against "2.0.9" returns the
        // first name.
        if (GooglePlayVersion.length() < FTPVersion.length()) {//проверка на символы  (такая запись не позволит обновления в случае 2.0.10.0.1 например)
            return FTPlastVersion;
        } else {
            if (GooglePlayVersion.equals(FTPVersion)) {
                // On a tie this returns the stripped version, such as "2.0.12", not the full name.
                return GooglePlayVersion;
            }
            String[] arr1 = FTPVersion.split("\\.");
            String[] arr2 = GooglePlayVersion.split("\\.");
            for (int i = 0; i < arr1.length && i < arr2.length; i++) {
                if (Integer.valueOf(arr1[i]) > Integer.valueOf(arr2[i])){
                    return FTPlastVersion;
                }
                if (Integer.valueOf(arr1[i]) < Integer.valueOf(arr2[i])){
                    break;
                }
            }
            return GooglePlayLastVersion;
        }
    }

    public String files_list(){
        FTPClient con = new FTPClient();
        try {
            con.connect(Settings.ftp_server_ip, Settings.ftp_port);
            boolean login = con.login(Settings.ftp_username, Settings.ftp_password);
            // This starts as the bare ThisVersion, and that is what is returned if login fails or
            // no listed name beats it.
            String lastVersion = ThisVersion;
            if (login) {
                con.enterLocalPassiveMode(); // important!
                con.setFileType(FTP.BINARY_FILE_TYPE);
                FTPFile[] releases = con.listFiles("/FENRONOR/vrpult_releases/");
                for (int i = 0; i < releases.length; i++) {
                    if (releases[i].getName().contains("Pult")) {
                        try {
                            String lastVersionIn = releases[i].getName();
                            // A name that throws while parsing is skipped by the catch and leaves
                            // lastVersion unchanged.
                            lastVersion = isUpToDateVersion(lastVersionIn, lastVersion);
                        } catch (Exception e) {
                            e.fillInStackTrace();
                        }
                    }
                }
                con.logout();
            }
            return lastVersion;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect(con);
        }
        // This is reached only when connecting, listing or logout threw; a refused login returns
        // ThisVersion instead.
        return null;
    }

    public void UploadToFTP() {

        FTPClient con = new FTPClient();
        try {
            con.connect(Settings.ftp_server_ip, Settings.ftp_port);
            if (con.login(Settings.ftp_username, Settings.ftp_password)) {
                con.enterLocalPassiveMode(); // important!
                con.setFileType(FTP.BINARY_FILE_TYPE);
                boolean result;
                try (FileInputStream in = new FileInputStream(new File(localPath))) {
                    result = con.storeFile(fileName, in);
                }
                if (result) {
                    Log.v("upload result", "succeeded");
                }
                con.logout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect(con);
        }
    }

    // The connection is closed on every path, whether the login or a transfer failed.
    private static void disconnect(FTPClient con) {
        try {
            con.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
