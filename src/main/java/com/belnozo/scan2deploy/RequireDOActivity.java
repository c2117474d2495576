package com.belnozo.scan2deploy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Require Device Owner activity, used to trigger the required steps to make this application a DO.
 */
public class RequireDOActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the main activity
        setContentView(R.layout.activity_require_do);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.buttonClose) {

            // Close and report back to the caller
            setResult(RESULT_CANCELED);
            finish();
        }

        // open the system settings
        else if (view.getId() == R.id.buttonFactoryReset) {

            startActivity( new Intent(android.provider.Settings.ACTION_SETTINGS), null);
        }
    }
}
