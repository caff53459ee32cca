/*
 * A plain holder for one device's battery level, temperature level and id.
 */
package fenronor.vrpult;

public class Device {
    int batteryLevel = 0;
    int temperatureLevel = 0;
    int deviceId = -1;

    public Device() {

    }
}
