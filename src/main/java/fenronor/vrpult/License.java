/*
 * Holds licence details loaded once from the private "License" SharedPreferences. getInstance
 * builds the object on its first call and returns that same object afterwards, so the getters show
 * the values stored at that load plus any later setter calls. The setters change only this
 * in-memory copy and write nothing back. getServerUrl reads its preference afresh on every call.
 */
package fenronor.vrpult;

import android.content.Context;
import android.content.SharedPreferences;

public class License {
    private static License instance;
    private String licenseStatus;
    private String companyName;
    private String welcomeText;
    private String dateOfEndLicense;
    private String passwords;
    private int licenseNumber;
    private int deviceSupportCount;
    private int passwordInterval;

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getWelcomeText() {
        return welcomeText;
    }

    public void setWelcomeText(String welcomeText) {
        this.welcomeText = welcomeText;
    }

    public String getDateOfEndLicense() {
        return dateOfEndLicense;
    }

    public void setDateOfEndLicense(String dateOfEndLicense) {
        this.dateOfEndLicense = dateOfEndLicense;
    }

    public String getPasswords() {
        return passwords;
    }

    public void setPasswords(String passwords) {
        this.passwords = passwords;
    }

    public int getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(int licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    public int getDeviceSupportCount() {
        return deviceSupportCount;
    }

    public void setDeviceSupportCount(int deviceSupportCount) {
        this.deviceSupportCount = deviceSupportCount;
    }

    public int getPasswordInterval() {
        return passwordInterval;
    }

    public void setPasswordInterval(int passwordInterval) {
        this.passwordInterval = passwordInterval;
    }

    /**
     * Each key falls back to its own default when absent, so a fresh install gets LicNUM -1 and
     * LicenseStatus "notActive".
     */
    private License(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("License", Context.MODE_PRIVATE);
        setLicenseNumber(sharedPref.getInt("LicNUM", -1));
        setDeviceSupportCount(sharedPref.getInt("DeviceSupportCount", 3));
        setLicenseStatus(sharedPref.getString("LicenseStatus", "notActive"));
        setCompanyName(sharedPref.getString("CompanyName", ""));
        setWelcomeText(sharedPref.getString("WelcomingText", "License not activate"));
        setPasswords(sharedPref.getString("Passwords", ""));
        setPasswordInterval(sharedPref.getInt("PasswordInterval", 10000));
        setDateOfEndLicense(sharedPref.getString("DateOfEndLicense", ""));
    }

    /**
     * The licence server's address, a "License" preference so that a run can point it elsewhere.
     */
    static String getServerUrl(Context context) {
        // The value is read from preferences each time rather than cached on the instance, so a
        // changed value takes effect without rebuilding the singleton.
        return context.getSharedPreferences("License", Context.MODE_PRIVATE)
                .getString("ServerUrl", "http://203.0.113.10/cgi-bin/check_lic.pl");
    }

    /**
     * Only the context passed on the first call supplies the preferences; contexts passed later
     * are ignored.
     */
    static License getInstance(Context context){
        if (instance == null){
            instance = new License(context);
        }
        return instance;
    }
}
