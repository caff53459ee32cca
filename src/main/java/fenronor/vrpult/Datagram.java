/*
 * Static fields hold the parts of one outgoing JSON message and are shared across the process.
 * getDatagram turns their current values into a JSON string, and cleanDatagramMSG clears the
 * command, target and args while keeping status and sender.
 */
package fenronor.vrpult;

import org.json.JSONException;
import org.json.JSONObject;

public class Datagram {
    static String status = "work";
    static String toDevice = "";
    /**
     * The sender tag that ClientService also puts in every message it sends.
     */
    static String fromDevice = "vrpult:";
    static String command = "";
    static String args = "";

    //генерация датаграмы
    static String getDatagram() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("status", status);
            jsonObj.put("to", toDevice);
            jsonObj.put("from", fromDevice);
            jsonObj.put("command", command);
            jsonObj.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();

    }

    public static void cleanDatagramMSG() {
        command = "";
        toDevice = "";
        args = "";
    }
}
