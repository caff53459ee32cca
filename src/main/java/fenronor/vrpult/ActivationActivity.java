/*
 * Reads the typed licence number, posts it to the licence server as an activateLicense JSON
 * request through CallAPI, and receives the trimmed answer back in ActivationResult. activate must
 * run before ActivationResult, because the result handler saves the licenseNumber field that
 * activate parsed. On success the number and the "active" status go both to the "License"
 * preferences and to the License singleton, then StartActivity opens and this screen finishes.
 */
package fenronor.vrpult;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new install lands here: the licence number is sent to the licence server, and only its answer
 * "1" activates the licence.
 */
public class ActivationActivity extends AppCompatActivity {

    EditText licenseNumberText;
    /**
     * Holds the number last parsed by activate; ActivationResult saves this value, not whatever
     * the text box holds when the answer arrives.
     */
    int licenseNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        licenseNumberText = findViewById(R.id.license_number);
        findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });
    }

    void activate() {
        try {
            // trim drops surrounding spaces. An empty box, letters or a number beyond int range
            // throw here, so only the prompt toast shows and no request is sent.
            licenseNumber = Integer.parseInt(licenseNumberText.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Введите номер лицензии", Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject jsonPost = new JSONObject();
        try {
            jsonPost.put("request_type", "activateLicense");
            jsonPost.put("licenseNumber", licenseNumber);
            // The ACTIVATE_LICENSE tag makes CallAPI hand the answer to ActivationResult once the
            // request finishes.
            new CallAPI(this, RequsetName.ACTIVATE_LICENSE).execute(License.getServerUrl(this), jsonPost.toString(), "", "", "POST");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void ActivationResult(String result) {
        // Any answer other than exactly "1" leaves the licence untouched. That includes the empty
        // string CallAPI returns when the server can't be reached.
        if (!result.equals("1")) {
            Toast.makeText(this, "Лицензия не активирована", Toast.LENGTH_LONG).show();
            return;
        }
        // apply writes in the background; the singleton is updated as well, so the new status
        // holds both in this run and on later starts.
        SharedPreferences.Editor prefEditor = getSharedPreferences("License", MODE_PRIVATE).edit();
        prefEditor.putInt("LicNUM", licenseNumber);
        prefEditor.putString("LicenseStatus", "active");
        prefEditor.apply();
        License license = License.getInstance(this);
        license.setLicenseNumber(licenseNumber);
        license.setLicenseStatus("active");
        startActivity(new Intent(this, StartActivity.class));
        // finish removes this screen, so Back from StartActivity does not lead back to activation.
        finish();
    }
}
