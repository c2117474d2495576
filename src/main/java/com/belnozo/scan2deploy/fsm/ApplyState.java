/*
 * Runs the apply step of a provisioning state machine: it executes the pre-install, install and
 * post-install sections of a deployment script, installs APKs and applies update zips. It then
 * pushes OEM settings, per-app configuration and application policies read from profile.json.
 * update() does the work in one pass and returns the next state: BackupState on success,
 * ErrorState on any failure, or BarcodeState when a self-update is in progress. enter() must run
 * before update(), because it builds the script interpreter that update() parses into and runs.
 * The policy helpers share the ProfileManager and ConfigurationManager created in the constructor.
 */
package com.belnozo.scan2deploy.fsm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belnozo.device.PersistenceType;
import com.belnozo.device.configuration.ConfigurationManager;
import com.belnozo.device.configuration.ProfileManager;
import com.belnozo.device.configuration.ProfileRuleType;
import com.belnozo.device.configuration.ProfileType;
import com.belnozo.device.configuration.Property;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.scan2deploy.BuildConfig;
import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.Defaults;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.scan2deploy.script.ScriptInterpreter;
import com.belnozo.scan2deploy.script.ScriptRunException;
import com.belnozo.scan2deploy.script.ScriptSections;
import com.belnozo.scan2deploy.script.Statement;
import com.belnozo.scan2deploy.script.StatementGrant;
import com.belnozo.util.AppConfigUtils;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.system.ApplicationManager;
import com.belnozo.util.system.UpdateManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State whose update() either finishes a pending self-update or runs the full install sequence. It
 * hands control to the state it returns.
 */
public class ApplyState extends NullState
{
	/**
	 * Android and platform helpers, created once per state in the constructor and used throughout
	 * update().
	 */
	private final ActivityManager _activityManager;
	private final ApplicationManager _applicationManager;
	private final PackageManager _packageManager;
	private final UpdateManager _updateManager;
	private final SelfUpdateAppData _selfUpdateAppData;
	/**
	 * Left null when construction throws; applyAppPolicies then refuses to apply policies.
	 */
	private ProfileManager _profileManager = null;
	private ConfigurationManager _configurationManager = null;

	/**
	 * Return codes compared against createProfile and addProfileRule results.
	 */
	private final int PROFILE_MANAGER_SUCCESS = 0;
	private final int PROFILE_MANAGER_FAIL = -1;

	/**
	 * Property id intercepted by applySpecialCase, together with the enable property id on the
	 * next line.
	 */
	private final int TARGET_MODE = 9;
	private int TARGET_MODE_ENABLE = 11;

	private final JSONObject _json;
	private File _targetPath;
	private File _installPath;
	private File _updatePath;
	private boolean _autoScan;
	private boolean _downgradePreinstalled;
	private boolean _oemconfig;
	private boolean _downgradePermitted = Defaults.Global.DOWNGRADE_PERMITTED;
	/**
	 * Holds a JSONArray of script lines, a String naming a script file, or the default Map when no
	 * script is configured.
	 */
	private Object _script;
	private Map<String, String> _scriptDefaults = Defaults.Global.SCRIPT_DEFAULTS;
	private ScriptInterpreter _scriptInterpreter;
	private JSONObject _appConfig;
	private BroadcastReceiver _oemReceiver;
	/**
	 * Volatile so the write made in the broadcast receiver is visible to the polling loop in
	 * waitForOEM if they run on different threads.
	 */
	private volatile boolean _oemDone;

	/**
	 * Global options are read through JsonHandler, while the app-config object comes from the json
	 * passed in. That json is also forwarded to the next states.
	 */
	public ApplyState(Context context, Publisher publisher, JSONObject json)
	{
		super(context, publisher);

		_activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		_applicationManager = new ApplicationManager(context);
		_packageManager = context.getPackageManager();
		_updateManager = new UpdateManager(context);
		_json = json;
		_selfUpdateAppData = new SelfUpdateAppData(context);

		_targetPath = new File(JsonHandler.getOptString("global", "target-path", Defaults.Global.TARGET_PATH));
		_installPath = new File(JsonHandler.getOptString("global", "install-path", Defaults.Global.INSTALL_PATH));
		_updatePath = new File(JsonHandler.getOptString("global", "update-path", Defaults.Global.UPDATE_PATH));
		_autoScan = JsonHandler.getOptBool("global", "auto-scan");
		_downgradePreinstalled = JsonHandler.getOptBool("global", "downgrade-preinstalled");
		_oemconfig = JsonHandler.getOptBool("global", "oemconfig");
		_script = JsonHandler.getOptStringArray("global", "script");

		// Prefers the array form. An empty array falls back to a single file name, and an empty
		// name falls back to the default Map, which neither branch in update() turns into script
		// text.
		if(((JSONArray)_script).length() == 0)
			_script = JsonHandler.getOptString("global", "script");
		if((_script instanceof String) && ((String)_script).isEmpty())
			_script = _scriptDefaults;

		// Guarantees _appConfig is never null, so applyOemSettings can call has() on it directly.
		_appConfig = _json.optJSONObject("app-config") != null ? _json.optJSONObject("app-config") : new JSONObject();

		initProfileManager(context);
		initConfigurationManager(context);
	}

	private void initProfileManager(Context context)
	{
		// Failure is only logged; the field stays null and is checked later in applyAppPolicies.
		try { _profileManager = new ProfileManager(context); }
		catch(Exception e)
		{
			Log.e("Scan2Deploy", "initProfileManager Error: " + e.getMessage());
		}
	}

	private void initConfigurationManager(Context context)
	{
		// As with the profile manager, a failed construction leaves the field null rather than
		// aborting the state.
		try { _configurationManager = new ConfigurationManager(context); }
		catch(Exception e)
		{
			Log.e("Scan2Deploy", "ConfigurationManager Error: " + e.getMessage());
		}
	}

	@Override
	public void enter()
	{
		// During a self-update only progress text is shown, and the 4 s pause runs on the calling
		// thread. No interpreter is built here, which is acceptable because update() returns
		// before using it in that case.
		if(_selfUpdateAppData.getSelfUpdateInProgress())
		{
			_publisher.publish(getContext().getString(R.string.preparing), getContext().getString(R.string.app_name));
			_publisher.publish(getContext().getString(R.string.post_install), getContext().getString(R.string.app_name));

			try { Thread.sleep(4000); }
			catch(InterruptedException e)
			{
				Log.e("Scan2Deploy", e.getMessage());
			}
		}
		else
		{
			_publisher.publish(getContext().getString(R.string.performing_pre_install_actions));

			// Anonymous subclass that echoes each statement and flags failures on the publisher.
			// init() stores the publisher in its own field and returns this, so it can be chained
			// onto the constructor expression.
			_scriptInterpreter = new ScriptInterpreter(getContext())
			{
				private Publisher _publisher;

				public ScriptInterpreter init(Publisher publisher)
				{
					_publisher = publisher;
					return this;
				}

				@Override
				protected void onExecuting(Statement statement, int offset, int size)
				{
					_publisher.publish("> %s", statement.toString());
				}

				@Override
				protected void onProgress(Statement statement, int offset, int size, float percent) { }

				@Override
				protected void onExecuted(Statement statement, int offset, int size, boolean success)
				{
					if(!success)
						_publisher.publish("❌ %s", statement.toString());
				}
			}
			.init(_publisher);
		}
	}

	@Override
	public State update()
	{
		// A non-null result from the base state takes priority over everything below.
		State state = super.update();
		if(state != null)
			return state;

		// Self-update path: it searches the install folder for this app's own APK and installs it
		// once. Whatever happens in the loop, it then returns to BarcodeState unless an exception
		// occurs.
		if(_selfUpdateAppData.getSelfUpdateInProgress())
		{
			try
			{
				if(_autoScan)
				{
					List<File> files = FileSystem.scan(_installPath, new FilenameFilter()
					{
						@Override
						public boolean accept(File file, String name)
						{
							return name.toLowerCase().endsWith(".apk");
						}
					}, false);
					// Sorting by file path makes the scan order deterministic, so the first
					// matching APK in name order is the one installed.
					Collections.sort(files);
					for(File file : files)
					{
						String packageName = _applicationManager.getPackageName(file);
						if(packageName != null)
						{
							if(packageName.equals(BuildConfig.APPLICATION_ID))
							{
								if(_selfUpdateAppData.getSelfUpdateInProgress() && !_selfUpdateAppData.getSelfUpdateComplete())
								{
									PackageInfo packageInfo = _packageManager.getPackageArchiveInfo(file.getPath(), 0);
									String versionName = packageInfo.versionName;
									_publisher.publish(getContext().getString(R.string.installing) + " DO ", file.getName(), versionName);
									// The saved QR data drops the update-scan2deploy key, and the
									// service running flag is remembered and cleared before
									// installing the package that replaces this app.
									_json.remove("update-scan2deploy");
									_selfUpdateAppData.setSavedQrData(_json.toString());
									_selfUpdateAppData.setStartService(S2dService.isRunning);
									S2dService.isRunning = false;
									_applicationManager.install(getContext(), packageName, file, 210);
									break;
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				Log.e("Scan2Deploy", e.getMessage());
				return new ErrorState(getContext(), _publisher, _json, getFailedText());
			}
			return new BarcodeState(getContext(), _publisher, null);
		}

		String text = null;

		if(_script instanceof String)
		{
			String s = (String)_script;
			// Absolute names are used as given; others resolve under the target path. For example,
			// "setup.txt" becomes targetPath/setup.txt.
			File file = s.startsWith("/") ?
				new File(s) :
				new File(_targetPath, s);
			text = FileSystem.readFile(file, "UTF-8");
			if(text == null)
			{
				_publisher.publish(getContext().getString(R.string.script_parsing_failed));
				return new ErrorState(getContext(), _publisher, _json, getContext().getString(R.string.failed_strong));
			}
		}
		else if(_script instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray)_script;
			StringBuilder content = new StringBuilder();
			// Joins the array elements one per line. For example, ["a","b"] yields "a\nb\n".
			for(int index = 0; index < jsonArray.length(); index++)
			{
				content.append(jsonArray.optString(index));
				content.append("\n");
			}
			text = content.toString();
		}

		// Null text is normalised to an empty string, and parsing is skipped for it. The script
		// sections below still run on whatever the interpreter holds.
		if(!(text = text == null ? "" : text).isEmpty())
		{
			_publisher.publish(getContext().getString(R.string.parsing_script));
			try(Reader reader = new StringReader(text))
			{
				_scriptInterpreter.parse(reader, new HashMap<String, String>(), _scriptDefaults, _publisher);
			}
			catch(Exception e)
			{
				Log.e("Scan2Deploy", "script exception: " + e);
				_publisher.publish("\r" + getContext().getString(R.string.script_parsing_failed));
				return new ErrorState(getContext(), _publisher, _json, getFailedText());
			}
		}
		try
		{
			// Fixed order: pre-install script, APK installs, update zips, OEM settings, app
			// config, policies, then the install and post-install script sections.
			_scriptInterpreter.run(ScriptSections.PRE_INSTALL);

			// Default OEM config package. It is replaced by any scanned APK whose package name
			// matches the pattern below, with the last match in sorted order winning.
			String oemconfigPackageName = "com.belnozo.settings.oemconfig";

			if(_autoScan)
			{
				List<File> files = FileSystem.scan(_installPath, new FilenameFilter()
				{
					@Override
					public boolean accept(File file, String name)
					{
						return name.toLowerCase().endsWith(".apk");
					}
				}, false);
				Collections.sort(files);
				for(File file : files)
				{
					String packageName = _applicationManager.getPackageName(file);
					if(packageName != null)
					{
						// find() matches anywhere in the name. The OEM config APK is only
						// installed when its comparison is positive, and this app's own APK is
						// always skipped here.
						Matcher matcher = Pattern.compile("com\\.belnozo.*oemconfig").matcher(packageName);
						if(matcher.find())
						{
							oemconfigPackageName = packageName;
							if(_applicationManager.comparePackageVersion(file) <= 0)
							{
								continue;
							}
						}
						else if(packageName.equals(BuildConfig.APPLICATION_ID))
						{
							continue;
						}
						// A negative comparison is treated as a downgrade. It goes ahead only if
						// permitted, if the package is not preinstalled (unless
						// downgradePreinstalled is set) and if the package is not a device admin;
						// the old package is then uninstalled first.
						if(_applicationManager.comparePackageVersion(file) < 0)
						{
							if(!_downgradePermitted)
							{
								_publisher.publish(getContext().getString(R.string.downgrading_not_permitted), packageName);
								continue;
							}
							if(!_downgradePreinstalled && _applicationManager.isPreinstalled(packageName))
							{
								_publisher.publish(getContext().getString(R.string.downgrading_skipped), packageName);
								continue;
							}
							if(_applicationManager.isActiveAdmin(packageName))
							{
								_publisher.publish(getContext().getString(R.string.downgrading_skipped2), packageName,
										"Settings -> Apps & notifications -> Advanced ->  Special app access -> Device admin apps");
								continue;
							}
							_publisher.publish(getContext().getString(R.string.uninstalling_for_downgrade), packageName);
							if(!_applicationManager.uninstall(getContext(), packageName, 2))
								return new ErrorState(getContext(), _publisher, _json, getFailedText());
						}
						// Compared again after a possible uninstall. An equal version is reported
						// and skipped; otherwise the app's background processes are killed, the
						// APK is installed and rights are granted to it.
						if(_applicationManager.comparePackageVersion(file) == 0)
						{
							_publisher.publish(getContext().getString(R.string.update_skipped_same_version), file.getName());
						}
						else
						{
							_activityManager.killBackgroundProcesses(packageName);
							PackageInfo packageInfo = _packageManager.getPackageArchiveInfo(file.getPath(), 0);
							String versionName = packageInfo.versionName;
							_publisher.publish(getContext().getString(R.string.installing), file.getName(), versionName);
							if(!_applicationManager.install(getContext(), packageName, file, 82))
							{
								return new ErrorState(getContext(), _publisher, _json, getFailedText());
							}
							_publisher.publish("\r" + getContext().getString(R.string.granting_rights), packageName);
							// Reuses the script grant statement with just the package name as its
							// argument, so the same rights logic applies as in scripts.
							StatementGrant statement = new StatementGrant(getContext(), false, Defaults.Global.SCRIPT_DEFAULTS, _publisher);
							statement.parse(new String[] {packageName});
							if(!statement.execute(null))
							{
								return new ErrorState(getContext(), _publisher, _json, getFailedText());
							}
							_publisher.publish("\r" + getContext().getString(R.string.installed), file.getName(), versionName);
						}
					}
					else
					{
						// A file whose package name cannot be read aborts the whole apply with an
						// error.
						_publisher.publish(getContext().getString(R.string.archive_not_found), file.getAbsolutePath());
						return new ErrorState(getContext(), _publisher, _json, getFailedText());
					}
				}
				// Update zips are applied in scan order without sorting, and the first failing zip
				// stops the sequence.
				files = FileSystem.scan(_updatePath, new FilenameFilter()
				{
					@Override
					public boolean accept(File file, String name)
					{
						return name.toLowerCase().endsWith(".zip");
					}
				}, false);

				for(File file : files)
				{
					_publisher.publish(getContext().getString(R.string.updating), file.getName());
					if(!_updateManager.apply(file, UpdateManager.ACTION_INSTALL_UPDATE_QUERY, UpdateManager.RESET_TYPE_NONE, UpdateManager.FORCE_UPDATE_TRUE))
						return new ErrorState(getContext(), _publisher, _json, getFailedText());

					_publisher.publish("\r" + getContext().getString(R.string.updated), file.getName());
					AppPreferences cleanupPrefs = new AppPreferences(_context, AppPreferences.File.CLEANUP);
					// Strips this zip's absolute path out of the stored inflated-files string once
					// the update has been applied.
					cleanupPrefs.put(AppPreferences.Cleanup.INFLATED_FILES_KEY, cleanupPrefs.getString(AppPreferences.Cleanup.INFLATED_FILES_KEY, "").replace(file.getAbsolutePath(), ""));
				}
			}

			if(_oemconfig)
				applyOemSettings(oemconfigPackageName);

			applyAppConfigSettings();

			if(!applyAppPolicies()) { return new ErrorState(getContext(), _publisher, _json, getFailedText()); }

			_scriptInterpreter.run(ScriptSections.INSTALL);

			_scriptInterpreter.run(ScriptSections.POST_INSTALL);
		}
		catch(ScriptRunException e)
		{
			Log.e("Scan2Deploy", "script exception " + e);
			_publisher.publish("\r%s\n" + getContext().getString(R.string.script_execution_failed), e.getMessage());
			return new ErrorState(getContext(), _publisher, _json, getFailedText());
		}

		return new BackupState(getContext(), _publisher, _json);
	}

	/**
	 * Settings keyed by the package name in app-config take precedence over metadata.oem-settings
	 * in profile.json.
	 */
	private void applyOemSettings(String oemConfigPackageName)
	{
		try
		{
			JSONObject oemSettings = null;
			if(_appConfig.has(oemConfigPackageName))
				oemSettings = _appConfig.getJSONObject(oemConfigPackageName);
			else
			{
				File profileFile = new File(_installPath, "profile.json");
				String profileJsonValues = FileSystem.readFile(profileFile, "UTF-8");

				if((profileJsonValues != null) && !profileJsonValues.isEmpty())
				{
					JSONObject profileJson = new JSONObject(profileJsonValues);
					// getJSONObject throws when a key is missing, so an absent metadata or
					// oem-settings key ends in the JSONException handler and nothing is applied.
					if(profileJson.getJSONObject("metadata") != null)
						if(profileJson.getJSONObject("metadata").getJSONObject("oem-settings") != null)
							oemSettings = profileJson.getJSONObject("metadata").getJSONObject("oem-settings");
				}
			}

			// Settings exist, but the target package is not installed: the user is told and
			// nothing is sent.
			if((oemSettings != null) && !_applicationManager.isInstalled(oemConfigPackageName))
			{
				_publisher.publish(getContext().getString(R.string.oem_settings_not_applied), oemConfigPackageName);
				return;
			}

			if(oemSettings != null)
			{
				Context context = getContext();
				Log.d("Scan2Deploy", "OemSettings: " + oemSettings);

				_publisher.publish("\r" + context.getString(R.string.oem_applying));

				// The receiver is registered before the settings are sent, so a completion
				// broadcast that arrives quickly is not lost. It is unregistered after the wait
				// whether or not the broadcast came.
				registerCompletionReceiver();
				AppConfigUtils.applyOemSettings(oemSettings.toString(), getContext(), oemConfigPackageName);
				waitForOEM();
				context.unregisterReceiver(_oemReceiver);

				// After a timeout the text shows the applying message with trailing dots instead
				// of a completion message.
				if(_oemDone)
				{
					_publisher.publish("\r" + context.getString(R.string.oem_applied));
				}
				else
				{
					_publisher.publish("\r" + context.getString(R.string.oem_applying) + "...");
				}
			}
		}
		catch(JSONException e)
		{
			Log.e("Scan2Deploy", e.getMessage());
		}
	}

	/**
	 * Applies every entry under metadata.app-config in profile.json. Each entry must be an object
	 * with package and settings keys, and a missing key throws and stops the remaining entries.
	 */
	private void applyAppConfigSettings()
	{
		File profileFile = new File(_installPath, "profile.json");
		if(!FileSystem.exists(profileFile))
			return;

		String profileJsonValues = FileSystem.readFile(profileFile, "UTF-8");

		if((profileJsonValues == null) || profileJsonValues.isEmpty())
			return;

		try
		{
			JSONObject profileJson = new JSONObject(profileJsonValues);
			JSONObject appConfigSettings = null;
			if(profileJson.getJSONObject("metadata") != null)
				if(profileJson.getJSONObject("metadata").getJSONObject("app-config") != null)
					appConfigSettings = profileJson.getJSONObject("metadata").getJSONObject("app-config");

			if(appConfigSettings != null)
			{
				Log.d("Scan2Deploy", "appConfigSettings: " + appConfigSettings);
				Iterator<String> applicationName = appConfigSettings.keys();
				while(applicationName.hasNext())
				{
					String name = applicationName.next();
					JSONObject appConfig = appConfigSettings.getJSONObject(name);
					if(appConfig != null)
					{
						String pkgName = (String)appConfig.get("package");
						Object appSettings = appConfig.get("settings");
						if((pkgName != null) && (appSettings != null))
						{
							AppConfigUtils.applyAppConfigSettings(appSettings.toString(), getContext(), pkgName);
							// Reported by the entry's key name, not by its package name.
							_publisher.publish(getContext().getString(R.string.app_config_applied), name);
						}
					}
				}
			}
		}
		catch(JSONException e)
		{
			Log.e("Scan2Deploy", e.getMessage());
		}
	}

	private void registerCompletionReceiver()
	{
		// Reset before registering, so a completion seen in an earlier call does not end this wait
		// immediately.
		_oemDone = false;
		_oemReceiver =
			new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Log.d("Scan2Deploy", "Received OEMConfig complete broadcast");
					_oemDone = true;
				}
			};
		getContext().registerReceiver(_oemReceiver, new IntentFilter("com.vending.datalogic.RESTRICTIONS_COMPLETE"));
	}

	private void waitForOEM()
	{
		Context context = getContext();
		int i = 0;
		// Polls every 750 ms and gives up after 27 polls, about 20 s. The dot count cycles from 1
		// to 4: for i=2 the format is "%03d", which gives "000" and then "...".
		while(!_oemDone)
		{
			try { Thread.sleep(750); }
			catch(InterruptedException ex) { ex.printStackTrace(); }
			_publisher.publish("\r" + context.getString(R.string.oem_applying) + String.format("%0" + (i % 4 + 1) + "d", 0).replace("0", "."));
			if(++i > 26)
			{
				Log.d("Scan2Deploy", "Timeout waiting for OEMConfig complete broadcast");
				break;
			}
		}
	}
	
	/**
	 * Returns true when there is nothing to apply: no profile.json, empty content, or no policies
	 * array. It returns false on unsupported firmware, a missing manager, a JSON parse error or
	 * the first policy that fails.
	 */
	private boolean applyAppPolicies()
	{
		File file = new File(_installPath, "profile.json");
		String data = FileSystem.exists(file) ? FileSystem.readFile(file, "UTF-8") : null;

		if((data == null) || data.isEmpty())
			return true;

		try
		{
			JSONObject profile = new JSONObject(data);
			JSONObject metadata = profile.optJSONObject("metadata");
			JSONObject appPolicies = metadata != null ? metadata.optJSONObject("app-policies") : null;
			JSONArray policies = appPolicies != null ? appPolicies.optJSONArray("policies") : null;

			if(policies == null)
				return true;
			else if(SYSTEM.DEVICE_SDK_VERSION_INT < 65568 ||
					_profileManager == null ||
					_configurationManager == null)
			{
				_publisher.publish("failed to apply application policies (unsupported firmware)");
				return false;
			}

			_publisher.publish("applying application policies");

			// Policies are processed in order, and policies applied before a failure stay in
			// place.
			for(int i = 0; i < policies.length(); i++)
			{
				JSONObject policy = policies.optJSONObject(i);
				if(!processPolicy(policy))
					return false;
			}
			return true;
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The profile name is the policy name plus ".json". For example, "kiosk" gives the profile
	 * "kiosk.json" and rules named "kiosk.json-<package>". Rules are added only if the profile was
	 * created.
	 */
	public boolean processPolicy(JSONObject policy)
	{
		if(!validPolicy(policy)) return false;

		try
		{
			String name = policy.getString("name") + ".json";
			JSONObject settings = policy.getJSONObject("settings");
			JSONArray apps = policy.getJSONArray("apps");

			return createPolicy(name, settings) && applyRules(name, apps);
		}
		catch(JSONException e)
		{
			Log.e("Scan2Deploy", "processPolicy Error: " + e.getMessage());
		}

		return true;
	}

	private boolean validPolicy(JSONObject policy)
	{
		if(policy == null)
		{
			Log.e("Scan2Deploy", "Invalid Policy: policy is null");
			return false;
		}

		// optString returns an empty string for a missing name, so one check covers both a missing
		// and an empty name.
		String name = policy.optString("name");
		if(name.equals(""))
		{
			Log.e("Scan2Deploy", "Invalid Policy: name is empty");
			return false;
		}

		if(policy.optJSONArray("apps") == null)
		{
			Log.e("Scan2Deploy", "Invalid Policy: policy(" + name + ") is missing apps property.");
			return false;
		}

		if(policy.optJSONObject("settings") == null)
		{
			Log.e("Scan2Deploy", "Invalid Policy: policy(" + name + ") is missing settings property.");
			return false;
		}

		return true;
	}

	private boolean createPolicy(String name, JSONObject settings)
	{
		try
		{
			int profileMgrResponse = PROFILE_MANAGER_FAIL;

			// An existing profile with the same name is deleted together with its rules, so the
			// new settings replace it instead of clashing with it.
			ArrayList<ProfileType> profiles = _profileManager.getProfilesList();
			for(ProfileType profile : profiles)
			{
				if(name.equals(profile.name))
				{
					deleteProfile(name);
					break;
				}
			}

			HashMap<Integer, String> policyMap = new HashMap<>();
			if(!createPolicyMap(policyMap, settings)) return false;

			// An empty string is passed as the third argument. Success is reported only for the
			// exact success code.
			profileMgrResponse = _profileManager.createProfile(name, policyMap, "", PersistenceType.ENTERPRISE_RESET_PERSISTENT);
			if(profileMgrResponse != PROFILE_MANAGER_SUCCESS)
				Log.e("Scan2Deploy", "failed to create policy " + name + " error (" + profileMgrResponse + ")");

			return profileMgrResponse == PROFILE_MANAGER_SUCCESS;
		}
		catch(Exception e)
		{
			Log.e("Scan2Deploy", "createPolicy Error: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Flattens settings recursively: keys of nested objects act only as grouping and are not
	 * looked up. Leaf keys are resolved to property ids by name.
	 */
	private boolean createPolicyMap(HashMap<Integer, String> policyMap, JSONObject settings)
	{
		try
		{
			Iterator<String> keys = settings.keys();

			while(keys.hasNext())
			{
				String key = keys.next();
				Object value = settings.get(key);

				// Dispatches on the runtime class name of the JSON value. Any type not listed,
				// such as an array, fails the whole map.
				switch(value.getClass().getSimpleName())
				{
					case "JSONObject":
						if(!createPolicyMap(policyMap, (JSONObject)value))
							return false;
						break;

					case "Integer":
					case "String":
					case "Boolean":
					case "Long":
					case "Double":
						Property property = _configurationManager.getPropertyByName(key);
						if(property == null)
						{
							Log.e("Scan2Deploy", "createPolicyMap Error: unknown property " + key);
							// The continue moves on to the next key of the while loop, so unknown
							// properties are logged and skipped without failing the policy.
							continue;
						}
						int propertyId = property.getId();
						if(!applySpecialCase(policyMap, propertyId, value.toString()))
							policyMap.put(propertyId, value.toString());
						break;

					default:
						Log.e("Scan2Deploy", "createPolicyMap Error: unsupported type " + value.getClass().getSimpleName());
						return false;
				}
			}
			return true;
		}
		catch(JSONException e)
		{
			Log.e("Scan2Deploy", "createPolicyMap Error: " + e.getMessage());
		}

		return false;
	}

	// Target mode: "NO_DELAY" only disables it, any other value enables it with that value
	private boolean applySpecialCase(HashMap<Integer, String> policyMap, int propertyId, String propertyValue)
	{
		// Worked cases: "NO_DELAY" puts only the enable id with "false", while "500" puts the
		// target-mode id with "500" and the enable id with "true". Returning true stops the caller
		// from adding the value again.
		if(propertyId == TARGET_MODE)
		{
			boolean enableTarget = !propertyValue.equals("NO_DELAY");
			if(enableTarget)
				policyMap.put(propertyId, propertyValue);

			policyMap.put(TARGET_MODE_ENABLE, String.valueOf(enableTarget));
			return true;
		}
		return false;
	}

	private void deleteProfile(String name)
	{
		// Rules that point at this profile are removed before the profile itself is deleted, so no
		// rule is left referring to a missing profile.
		_profileManager.getProfileRulesList().iterator().forEachRemaining(profileRule ->
															{
																if(name.equals(profileRule.profile))
																	_profileManager.removeProfileRule(profileRule.name);
															});

		_profileManager.deleteProfile(name);
	}

	private boolean applyRules(String policyName, JSONArray apps)
	{
		// Starts as success, so an empty apps array returns true without adding any rule.
		int profileMgrResponse = PROFILE_MANAGER_SUCCESS;

		try
		{
			JSONObject appEntry;

			for(int index = 0; index < apps.length(); index++)
			{
				appEntry = apps.getJSONObject(index);

				String pkgName = appEntry.getString("package");

				StringBuffer ruleName = new StringBuffer(policyName + "-" + pkgName);
				ArrayList<String> classes = getClasses(appEntry.optJSONArray("classes"));
				// Clears existing rules on the same package whose scope overlaps this entry before
				// the new rule is added.
				removeOverlappingRules(pkgName, classes);

				profileMgrResponse = _profileManager.addProfileRule(ruleName, policyName, pkgName, classes);

				if(profileMgrResponse != PROFILE_MANAGER_SUCCESS)
				{
					Log.e("Scan2Deploy", "failed to assign " + policyName + " to " + pkgName + " error (" + profileMgrResponse + ")");
					return false;
				}
			}
		}
		catch(JSONException e)
		{
			Log.e("Scan2Deploy", "applyRules Error: " + e.getMessage());
			profileMgrResponse = PROFILE_MANAGER_FAIL;
		}

		return profileMgrResponse == PROFILE_MANAGER_SUCCESS;
	}

	/**
	 * An absent classes array gives an empty list, which removeOverlappingRules treats as covering
	 * the whole package.
	 */
	private static ArrayList<String> getClasses(final JSONArray classes)
	{
		String className;
		ArrayList<String> list = new ArrayList<>();
		if(classes != null)
		{
			for(int i = 0; i < classes.length(); i++)
			{
				className = classes.optString(i);
				if(className != null)
				{
					list.add(className);
				}
			}
		}
		return list;
	}

	private void removeOverlappingRules(String packageName, ArrayList<String> classes)
	{
		ArrayList<ProfileRuleType> profileRules = _profileManager.getProfileRulesList();
		for(ProfileRuleType rule : profileRules)
		{
			if(rule.packageName.equals(packageName))
			{
				// An existing rule with no classes is removed and the scan ends at once, so later
				// rules for the package are not checked. When the new entry has no classes, every
				// rule on the package is removed. Otherwise, only rules sharing at least one class
				// are removed.
				if(rule.classes.size() == 0)
				{
					_profileManager.removeProfileRule(rule.name);
					return;
				}
				if(classes.size() == 0)
				{
					_profileManager.removeProfileRule(rule.name);
					continue;
				}
				for(String className : classes)
				{
					if(rule.classes.contains(className))
					{
						_profileManager.removeProfileRule(rule.name);
						break;
					}
				}
			}
		}
	}
}
