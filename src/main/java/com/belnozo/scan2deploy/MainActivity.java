package com.belnozo.scan2deploy;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnozo.decode.BarcodeManager;
import com.belnozo.decode.DecodeResult;
import com.belnozo.decode.ReadListener;
import com.belnozo.decode.StartListener;
import com.belnozo.device.info.BarcodeScannerType;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.UserData;
import com.belnozo.scan2deploy.fsm.Automata;
import com.belnozo.scan2deploy.fsm.DataTypes;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.ScannerUtils;
import com.belnozo.util.StringUtils;
import com.belnozo.util.threading.Loopable;
import com.belnozo.util.threading.LoopingThread;
import com.belnozo.util.widget.ArrayAdapterRe;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides an interface and input handling for the user to inject configuration data to the system. Also encompasses a basic menu for
 * providing further information about the system.
 *
 * @see Publisher
 * @see Automata
 * @see ReadListener
 */
public class MainActivity extends AppCompatActivity implements Publisher, ReadListener, StartListener {

    // Define the Intent name for received data from Internal Scanner
    public static final String RECEIVED_FROM_SCANNER_ACTION = "com.belnozo.scan2deploy.action.RECEIVED_FROM_SCANNER";

    @SuppressWarnings("WeakerAccess")       // required by receiver
            public static final String BARCODE_DATA = "BARCODE_DATA";

    // data to be stored in XML file in shared preferences
    public static final String SAVED_QR_DATA = "saved_qr_data";

    //the output "console" that presents program functional details to the user.
    private static LinkedList<String> outputList = new LinkedList<>();

    public static AtomicBoolean active = new AtomicBoolean(false);

    // Helper variable to know when a DO request is used vs a normal Activity request
    private int DO_request_code = 0;

    private final BarcodeManager _decoder = new BarcodeManager();
    private RecyclerView _output;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter _outputAdapter;
    private Button _abortButton;
    private View _initialDisplay;
    private View _qrPrompt;

    //Handler that controls the application workflow.
    private Automata _automata;
    //this is the "back-end"
    private LoopingThread _automataThread;

    // is this application running as DEVICE OWNER (DO)
    // in the lifecycle of the application when we handle the request for DO
    // we will not be able to create content managers so we set this value to true if we are good
    private static boolean CanOperateAsDO = false;

    // setup from sharedPreferences
    final private String firstBootSharedPref = "firstBootSharedPref.menu";
    final private String firstBoot = "firstBoot";
    final private String laterBoot = "laterBoot";

    private final int CAMERA_REQUEST_CODE = 9989;

    // Helper variable in case the app is launched via qr code scan
    private String _qrData = null;

    // Helper variable for when saving data for later according to user prompt
    private String _sharedPrefData = null;

    public MainActivity() {
        ScannerUtils.setBarcodeManager(_decoder);
    }

    //-{METHODS}----------
    // If the DO request has been started the MainActivity was brought to focus by the activity sending that request
    // From here onwards it is determined to proceed or quit
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == DO_request_code) {
            _automata.handle(DataTypes.INPUT, getString(R.string.close));
        }

        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && data != null) {

            // Capture the string result
            _qrData = data.getStringExtra("data");

        }


    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set the Activity state as Active
        active.set(true);

        // Make a new instance of Automata i.e. the "app logic" engine
        _automata = new Automata(this, this);

        // First check if Device Owner
        final DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        // calling self permission grant also checks for DO,
        // if fails, then launch a diff activity to request DO

        try {
            // check if you can grant permission to self,
            // if yes this application has DO
            DeviceOwnerReceiver.selfGrantPermissions(getApplicationContext(), dpm);
        } catch (Exception e) {
            Log.e("Scan2Deploy", e.getMessage());
            e.printStackTrace();

            // start the DO request activity
            final Intent activity = new Intent(this, RequireDOActivity.class);
            startActivityForResult(activity, DO_request_code);

            // still complete the activity creation without DO
            super.onCreate(savedInstanceState);

            return;
        }

        CanOperateAsDO = true;

        // determine if starting for first time
        final String firstBootState = getSharedPreferences(firstBootSharedPref, Context.MODE_PRIVATE).getString(firstBoot, null);

        if (firstBootState == null || !firstBootState.equals(laterBoot)) {

            // add state for firstBoot to shared file
            final SharedPreferences sharedPref = getSharedPreferences(firstBootSharedPref, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(firstBoot, laterBoot);
            editor.apply();
        }

        // Start the main onCreate
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // Keep Screen Always On while this App is Active
        Log.d("Scan2Deploy", "enable FLAG_KEEP_SCREEN_ON");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Performs binding to the widgets.
        _output = findViewById(R.id.output);

        final Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(myToolbar);

        //Performs binding to the widgets.
        layoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        _output.setLayoutManager(layoutManager);

        _outputAdapter = new ArrayAdapterRe(outputList);
        _output.setAdapter(_outputAdapter);
        _abortButton = findViewById(R.id.abort_button);
        _initialDisplay = findViewById(R.id.initial_display);
        _qrPrompt = findViewById(R.id.qr_prompt);

        //Create the object to access the data save to the preferences file
        UserData userData = new UserData(this);

        final ImageView imgView = findViewById(R.id.lock);

        //Load the indication to show if there is saved data
        imgView.setVisibility(userData.hasKey() ? View.VISIBLE : View.GONE);

        // start looping thread that manages the entire workflow
        startAutomataThread();

        // get the QR data if it is there, this is there if the QR was scanned directly by our App, and thus Launched Us
        // send it our way so it is checked
        _qrData = getIntent().getStringExtra(BARCODE_DATA);


        // make a filter for external requests
        final IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(RECEIVED_FROM_SCANNER_ACTION);

        // register the receiver, for this app's own broadcasts only
        this.registerReceiver(scanReceiver, myFilter, Context.RECEIVER_NOT_EXPORTED);


        // get extras passed from launcher app
        _sharedPrefData = getIntent().getStringExtra(SAVED_QR_DATA);

        Log.d("Scan2Deploy", "Saved Data " + _sharedPrefData);


        if (SYSTEM.BARCODE_SCANNER_TYPE == BarcodeScannerType.ONE_DIMENSIONAL_READER) {
            Log.d("Scan2Deploy", "1D scanner detected");
            findViewById(R.id.scanNowTextView).setVisibility(View.GONE);
            findViewById(R.id.launchCamera_button).setVisibility(View.VISIBLE);
        }


    }

    private void startAutomataThread() {

        // Create a new thread that runs so long as it is "looping"
        // i.e. when it runs the loop method the looping bool is true all the time
        _automataThread = new LoopingThread(new Loopable() {

            // The enter method does some basic logic and updates the automata to a specific state
            // but takes it no further
            // The loop method updates the automata every second until the thread is interrupted


            // Called once immediately before the loop has run
            // Checks whether the activity was launched with data and, if so,
            // decodes it and passes it on to the automata
            @Override
            public void enter() {
                Log.d("Scan2Deploy", "entering automata thread");

                _automata.reset();

                // Get the data passed with the launch intent
                final String incomingData = getIntent().getStringExtra("data");

                if (incomingData != null) {
                    runOnUiThread(() -> _initialDisplay.setVisibility(View.GONE));
                    publish("\b" + getApplicationContext().getString(R.string.handling_data));

                    // sanitize the incoming info at the intake level
                    final String good = StringUtils.sanitize(incomingData);
                    if (!S2dService.isEnterprise) {
                        // save encoded provisioning, in case it will be needed as enterprise
                        new AppPreferences(MainActivity.this, AppPreferences.File.ENTERPRISE).put(AppPreferences.Enterprise.ENCODED_DATA_KEY, good);
                    }

                    // see if the intent has an encoding type set, i.e. is this a raw or encrypted
                    final String encoding = getIntent().getStringExtra("encoding");

                    // Check if the info is of an accepatble encoded type
                    final HashMap<?, ?> clean = CriptoUtils.decodeQrData(getApplicationContext(), good, encoding);

                    // If the data could not be decoded report a bad format
                    if (clean.get("decodedData") == null) {
                        publish(getApplicationContext().getString(R.string.invalid_bad_format));
                    }
                    else {
                        // Tell the user which encoding version was found
                        if (clean.get("decodedType") == "v3") {
                            publish("\r" + getApplicationContext().getString(R.string.handling_encoded_data_v3));
                        }
                        if (clean.get("decodedType") == "v2") {
                            publish("\r" + getApplicationContext().getString(R.string.handling_encoded_data_v2));
                        }
                        if (clean.get("decodedType") == "v1") {
                            publish("\r" + getApplicationContext().getString(R.string.handling_encoded_data_v1));
                        }

                        // Send this on
                        _automata.handle(DataTypes.DATA_JSON, (String) clean.get("decodedData"));
                    }
                }
            }

            @Override
            public boolean loop() {
                try {
                    Thread.sleep(1000);
                }
                catch (final InterruptedException e) {
                    return false;
                }
                _automata.update();
                return true;
            }

            @Override
            public void leave() {
                Log.d("Scan2Deploy", "leaving automata thread");
            }
        });
        // AND GO!
        _automataThread.start();
        Log.d("Scan2Deploy", "automata thread started");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        super.onCreateOptionsMenu(menu);

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }

    /**
     * Displays the app's build details in a Toast.
     *
     * @param menuItem
     *     The menu item that fired this method.
     *
     * @return
     *     true
     */
    @SuppressWarnings("UnusedParameters")
    public boolean onVersion(MenuItem menuItem) {

        Toast myToast = Toast.makeText(MainActivity.this,

            String.format(Locale.getDefault(),
                    "ver%s (rev%d)%s",
                BuildConfig.VERSION_NAME,
                BuildConfig.VERSION_CODE,
                ""
            ),

            Toast.LENGTH_SHORT

        );

        myToast.setGravity(Gravity.BOTTOM, 0, 100);
        myToast.show();
        return true;
    }

    /**
     * Sets the decoder up for ya.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (SYSTEM.BARCODE_SCANNER_TYPE == BarcodeScannerType.ONE_DIMENSIONAL_READER)
            _decoder.addStartListener(this);
        _decoder.addReadListener(this);

        // do we received a QR ?
        if (_qrData != null) {
            // remove the initial display
            _initialDisplay.setVisibility(View.GONE);
            // feed the scanned data to the automata as barcode input
            _automata.handle(DataTypes.BARCODE, _qrData.trim());

            // make sure it is none, there should be only one
            _qrData = null;

            // remove the initial display
            _initialDisplay.setVisibility(View.GONE);
        }

        // handle saved data
        if (_sharedPrefData != null) {
            // remove the initial display
            _initialDisplay.setVisibility(View.GONE);
            // use the saved data directly to jump to JSON Mode and skip Barcode input
            _automata.handle(DataTypes.DATA_JSON, _sharedPrefData.trim());
            // make sure it is none, there should be only one
            _sharedPrefData = null;
        }

    }

    /**
     * Un-sets the decoder.
     */
    @Override
    protected void onPause() {

        if (SYSTEM.BARCODE_SCANNER_TYPE == BarcodeScannerType.ONE_DIMENSIONAL_READER)
            _decoder.removeStartListener(this);
        _decoder.removeReadListener(this);
        super.onPause();
    }

    /**
     * Stops decoding and restores the scanner settings when leaving the app.
     */
    @Override
    protected void onStop() {
        active.set(false);
        _decoder.stopDecode();
        ScannerUtils.restoreScannerSettings();
        super.onStop();
    }

    // Re-enable the scanner settings when the activity comes back
    @Override
    protected void onRestart() {
        active.set(true);
        // Get the local device policy manager to check app for DO
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        if ((dpm != null && dpm.isDeviceOwnerApp(getApplicationContext().getPackageName())) ||
                (CanOperateAsDO)) {
            Log.d("Scan2Deploy", "Enabling Scanner settings");
            ScannerUtils.stashScannerSettingsAndEnable();
        }
        super.onRestart();
    }

    /**
     * Ensures that automata has stopped looping before the app perishes.
     */
    @Override
    protected void onDestroy() {
        _decoder.removeReadListener(this);
        if (_automataThread != null) {
            Log.d("Scan2Deploy", "cancelling automata thread");
            _automataThread.quit();
            _automataThread.interrupt();
            try {
                _automataThread.join();
                Log.d("Scan2Deploy", "automata thread cancelled");
            }
            catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            unregisterReceiver(scanReceiver);
        }
        catch (final IllegalArgumentException e) {
            // receiver was never registered when onCreate bailed out early
        }
        super.onDestroy();
    }


    /**
     * Handles the onClick{} method for our layout's Button labelled "Abort".
     * @see Publisher
     *
     * @param view
     *     The widget that fired the method.
     *
     * When this function is passed this button, the abort_button, it will call the
     * Automata infrastructure in order to handle the exit or return of the program.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.abort_button) {
            final String text = ((Button) view).getText().toString();
            _automata.handle(DataTypes.INPUT, text);
        }
    }

    /**
     * Opens the README in the browser.
     *
     * @param item
     *         The menu item that was selected to initialize this action.
     *
     * @return Boolean
     *         Returns true, meaning the selection was properly handled.
     *         Otherwise, a value of false would denote the selection was not
     *         properly handled and the communication path should be allowed
     *         to continue.
     */
    public boolean onClickAbout(MenuItem item) {

        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setData(Uri.parse("https://docs.example/scan2deploy/README.md"));

        startActivity(browserIntent);

        // AND RETURN immediately as intent is running
        return true;
    }

    public void shareOnClick(MenuItem item) {

        if(outputList.size() == 0) {
            Toast myToast = Toast.makeText(this, "Scan log is empty; nothing to share", Toast.LENGTH_SHORT);
            myToast.setGravity(Gravity.BOTTOM, 0, 100);
            myToast.show();
            return;
        }

        String out = "";

        for(int i = 0; i < outputList.size(); i++)
            out = out.concat(outputList.get(i) + "\n");

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Scan2Deploy log");
        shareIntent.putExtra(Intent.EXTRA_TEXT, out);

        startActivity(Intent.createChooser(shareIntent, "Share Scan2Deploy log output"));
    }


    @Override
    public void onRead(DecodeResult decodeResult) {
        _initialDisplay.setVisibility(View.GONE);
        final String barcodeValue = decodeResult.getText().trim();
        _automata.handle(DataTypes.BARCODE, barcodeValue);
    }

    @Override
    public void publish(final String fmt, final Object... args) {
        try {
            final String message = String.format(fmt, args);
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message.isEmpty())
                        return;
                    String m = message;
                    switch (m.charAt(0)) {
                        case '\b': // backspace - clear
                            final int count1 = _outputAdapter.getItemCount();
                            outputList.clear();
                            _outputAdapter.notifyItemRangeRemoved(0, count1);
                            m = m.substring(1);
                            break;
                        case '\r': // carriage-return - replace
                            final int count2 = _outputAdapter.getItemCount();
                            if (count2 > 0) {
                                outputList.remove(count2 - 1);
                                _outputAdapter.notifyItemRemoved(count2 - 1);
                            }
                            m = m.substring(1);
                            break;
                    }
                    for (String line:
                            m.split("\n")) {
                        if (line.isEmpty())
                            continue;

                        if (!outputList.contains(line) && !outputList.contains("> " + line)) {

// add a prefix
                           String output = null;

                           if(!line.contains(">"))
                               output = "> " + line;
                           else
                               output = line;

// add to the list
                           outputList.add(output);
                           Log.i("Scan2Deploy", line);
                        }
                    }

                    _outputAdapter.notifyDataSetChanged();
                    _output.smoothScrollToPosition(_outputAdapter.getItemCount());
                }
            });
        }
        catch (Exception e) {
            Log.e("Scan2Deploy", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void show(final String text) {
        runOnUiThread(() -> {
            if (text.equals(getString(R.string.abort))) {
                _abortButton.setVisibility(View.VISIBLE);
                if (SYSTEM.BARCODE_SCANNER_TYPE == BarcodeScannerType.ONE_DIMENSIONAL_READER) {
                    findViewById(R.id.launchCameraAgain_button).setVisibility(View.GONE);
                    _decoder.removeStartListener(this);
                }
            }
            else {
                _abortButton.setVisibility(View.GONE);
                if (SYSTEM.BARCODE_SCANNER_TYPE == BarcodeScannerType.ONE_DIMENSIONAL_READER) {
                    findViewById(R.id.launchCameraAgain_button).setVisibility(View.VISIBLE);
                    _decoder.addStartListener(this);
                }
            }
        });
    }

    @Override
    public void quit() {
        finish();
    }

    
    /**
     * Provides feedback of the storage permission
     *
     * @return Returns true or false, indicating storage permission
     */
    private boolean checkWriteStoragePermissionGranted() {
        Context context = getApplicationContext();
        int permissionWS = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionWS == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkReadStoragePermissionGranted() {
        Context context = getApplicationContext();
        int permissionRS = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionRS == PackageManager.PERMISSION_GRANTED;
    }

    // Scan from external app
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _initialDisplay.setVisibility(View.GONE);
            String data = intent.getStringExtra(BARCODE_DATA);

            if (data != null) {
                _automata.handle(DataTypes.BARCODE, data.trim());
            }
        }
    };

    // Internal scan from 1D scanner
    @Override
    public void onScanStarted() {

        launchCamera (null);
    }

    public void launchCamera (View view) {

        Intent intent = new Intent();
        intent.setAction("com.belnozo.qrcodereader.action.LAUNCH");
        intent.setComponent(new ComponentName("com.belnozo.qrcodereader", "com.belnozo.qrcodereader.MainActivity"));

        startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }
}
