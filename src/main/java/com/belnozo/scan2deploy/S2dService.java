package com.belnozo.scan2deploy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.fsm.Automata;
import com.belnozo.scan2deploy.fsm.BarcodeState;
import com.belnozo.scan2deploy.fsm.DataTypes;
import com.belnozo.scan2deploy.fsm.ErrorState;
import com.belnozo.scan2deploy.fsm.FinalizeState;
import com.belnozo.scan2deploy.fsm.InflateState;
import com.belnozo.scan2deploy.fsm.NullPublisher;
import com.belnozo.scan2deploy.fsm.State;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.StringUtils;
import com.belnozo.util.threading.Loopable;
import com.belnozo.util.threading.LoopingThread;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Service entry point for processing the input provided by the user.
 * Main Scan2Deploy service
 * <p>
 * Provides the entry point for starting the Scan2Deploy service and all its required components
 */
public class S2dService extends Service {

    /**
     * Name of the notification channel
     */
    private final static String NOTIFICATION_CHANNEL_NAME ="Scan2Deploy Service";
    
    /**
     * Id of the notification channel
     */
    private final static String NOTIFICATION_CHANNEL_ID ="com.belnozo.scan2deploy";
    
    /**
     * Looping thread for managing the callable sate machine Automata
     */
    private LoopingThread _automataThread;
    
    /**
     * Finite state machine processor able to run some repeatable and rule based actions
     */
    private Automata _automata;
    
    /**
     * Validate if this service can operate as device owner
     */
    private static boolean CanOperateAsDO = false;

    /**
     * Validate if the service is actively executing
     */
    public static boolean isRunning = false;

    /**
     * Extra: Pass to service to indicate it execution has been triggered by the Enterprise archive.
     */
    public static final String ENTERPRISE_INTENT_EXTRA = "start-enterprise";
    public static boolean isEnterprise = false;

    /**
     * Extra: Pass to service to indicate it execution has been triggered by the local archive.
     */
    public static final String LOCAL_INTENT_EXTRA = "profile-path";

    /**
     * Extra: Pass to service to indicate the receiver of the feedback JSON
     */
    private static String _receiver;

    /**
     * Extra: Pass to service to indicate the package of the feedback JSON
     */
    private static String _package;

    /**
     * Action to be carried out by the feedback receiver.
     */
    private static final String FEEDBACK_INTENT_ACTION = "com.belnozo.scan2deploy.FEEDBACK";

    /**
     * JSON status key used for the feedback JSON.
     */
    public static final String STATUS_KEY = "status";

    /**
     * JSON info key used for the feedback JSON.
     */
    public static final String INFO_KEY = "info";

    /**
     * JSON feedback returned after Scan2Deploy execution.
     */
    public static JSONObject feedbackJson = new JSONObject();

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        initializeFeedbackJson();
        try {
            DeviceOwnerReceiver.selfGrantPermissions(getApplicationContext(), devicePolicyManager);
        } catch (Exception exc) {
            Log.e("Scan2Deploy", exc.getMessage());
            exc.printStackTrace();
            return;
        }
        CanOperateAsDO = true;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a new start replaces a run in progress: its thread stops before the automata is replaced
        if (_automataThread != null) {
            _automataThread.quit();
            _automataThread.interrupt();
        }

        // check whether the service was launched for enterprise provisioning
        isEnterprise = intent.getBooleanExtra(ENTERPRISE_INTENT_EXTRA, false);

        // hasData is true if barcode data was passed to the service
        boolean hasData = (intent.getStringExtra("data") != null);
        // hasLocalPath is true if invoked with the local configuration file
        boolean hasLocalPath = false;

        NullPublisher publisher = new NullPublisher();

        if (hasData){
            // DATA available: read from barcode
            _automata = new Automata(this, publisher);
        }
        else {
            // if found, settle file path as the archive
            File archive = null;
            if(isEnterprise){
                // Enterprise
                archive = Constants.Files.ENTERPRISE_ARCHIVE;
            }
            else {
                // Local
                String path = intent.getStringExtra(LOCAL_INTENT_EXTRA);
                if (path != null) {
                    hasLocalPath = true;
                }
                else {
                    path = "";
                }
                archive = new File(path);
            }
        
        
            // enter the initial InflateState before handing it to the state machine
            InflateState inflateState = new InflateState(this, publisher, new JSONObject(), archive);
            inflateState.enter();
            // now the state machine can work as expected
        
            _automata = new Automata(this, publisher, inflateState);
        }
    
        isRunning = true;
        startMyOwnForeground();
        Log.d("Scan2Deploy", "Scan2Deploy service started");

        initializeFeedbackJson();
        _package = intent.getStringExtra("package");
        _receiver = intent.getStringExtra("receiver");

        if (CanOperateAsDO && (isEnterprise || hasLocalPath || hasData)) {
            startAutomataThread(intent);
        }
        else {
            killLoopingThreadAndService();
        }
        return START_NOT_STICKY;
    }
    
    /**
     * Create a notification.
     * Create a notification to signal that an operation is running,
     * then start the service in foreground.
     */
    private void startMyOwnForeground(){
    
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
        manager.createNotificationChannel(notificationChannel);
    
    
        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setContentTitle(getText(R.string.app_name))
                .setSmallIcon(R.drawable.icon)
                .build();
    
        startForeground(2, notification);
    }
    
    /**
     * Execute the Automata in its own thread, so that long operations don't interfere with
     * main executing thread.
     *
     * @param intent intent used for launching
     */
    private void startAutomataThread(final Intent intent) {

        _automataThread = new LoopingThread(new Loopable() {

            //Store the previous state of the Automata to detect the return to BarcodeState
            //after an error or a finalization
            private State previousState = _automata.getState();

            @Override
            public void enter() {
                Log.d("Scan2Deploy", "entering automata thread");
                String data = intent.getStringExtra("data");
                if (data != null){
                    _automata.reset();

                    if (CanOperateAsDO) {
                        try {
                            // decode data and process
                            data = StringUtils.sanitize(data);
                            if(!isEnterprise){
                                // save encoded provisioning, in case it will be needed as enterprise
                                AppPreferences appPreferences = new AppPreferences(S2dService.this, AppPreferences.File.ENTERPRISE);
                                appPreferences.put(AppPreferences.Enterprise.ENCODED_DATA_KEY, data);
                            }
                            String decodedData = (String) CriptoUtils.decodeQrData(getApplicationContext(), data, intent.getStringExtra("encoding")).get("decodedData");
                            if (decodedData != null) {
                                _automata.handle(DataTypes.DATA_JSON, decodedData);
                            } else {
                                Log.d("Scan2Deploy", getString(R.string.invalid_bad_format));
                                killLoopingThreadAndService();
                            }

                        } catch (Exception e) {
                            Log.d("Scan2Deploy", e.getMessage() + "\n" + e.getStackTrace());
                            killLoopingThreadAndService();
                        }

                    }

                }
            }

            @Override
            public boolean loop() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return false;
                }
                if (isRunning && !((previousState instanceof ErrorState || previousState instanceof FinalizeState) && _automata.getState() instanceof BarcodeState)) {
                    Log.d("Scan2Deploy", "State - " + _automata.getState());
                    previousState = _automata.getState();
                    _automata.update();
                    return true;
                } else {
                    Log.d("Scan2Deploy", "State - " + _automata.getState() + " Killing thread");
                    killLoopingThreadAndService();
                    return false;
                }
            }

            @Override
            public void leave() {
                Log.d("Scan2Deploy", "leaving automata thread");
            }

        });
        _automataThread.start();
        Log.d("Scan2Deploy", "automata thread started");
    }
    
    private void killLoopingThreadAndService() {
        if (_automataThread != null) {
            Log.d("Scan2Deploy", "cancelling automata thread");
            _automataThread.quit();
            _automataThread.interrupt();
            try {
                _automataThread.join(); // wait until the thread has finished
                Log.d("Scan2Deploy", "automata thread cancelled");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
        }
        killService();
    }

    private void killService() {
        isRunning = false;
        isEnterprise = false;
        stopSelf();
    }
    
    @Override
    public void onDestroy() {
        isRunning = false;
        isEnterprise = false;

        if (_receiver != null && _package != null && isFeedbackJsonSet()) {
            Log.d("Scan2Deploy", feedbackJson.toString());
            final Intent feedbackIntent = new Intent(FEEDBACK_INTENT_ACTION);
            feedbackIntent.putExtra("feedback", feedbackJson.toString());
            feedbackIntent.setComponent(new ComponentName(_package, _receiver));
            sendBroadcast(feedbackIntent);
        }

        Log.d("Scan2Deploy", "Destroying S2D service");
    }

    /**
     * Initialize the feedback JSON.
     *
     * Fill the feedback JSON with empty status and empty info.
     */
    private static void initializeFeedbackJson() {
        try {
            feedbackJson.put(STATUS_KEY, "");
            feedbackJson.put(INFO_KEY, "");
        } catch (JSONException e) {
            Log.d("Scan2Deploy", e.getMessage());
        }
    }

    /**
     * Check if the feedback JSON is well-formed
     *
     * @return true if the status and info keys have non-empty values.
     */
    private static boolean isFeedbackJsonSet() {
        try {
            if (!org.apache.commons.lang3.StringUtils.isEmpty(feedbackJson.getString(STATUS_KEY)) &&
                    !org.apache.commons.lang3.StringUtils.isEmpty(feedbackJson.getString(INFO_KEY))) {
                return true;
            }
        } catch (JSONException e) {
            Log.d("Scan2Deploy", e.getMessage());
        }
        return false;
    }
    
}
