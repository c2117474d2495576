package com.belnozo.scan2deploy.script;

import android.content.Context;
import android.os.Bundle;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.BundleUtils;
import com.belnozo.util.system.ApplicationManager;

import java.util.Map;
import java.util.regex.Pattern;

public class StatementLaunch extends Statement {
    /**
     * At least one character must follow the prefix, so a bare "intent:" is treated as an
     * application name.
     */
    private static final String INTENT_REGEX = "^(?:intent:|android-app:\\/\\/).+$";
    private static final Pattern INTENT_PATTERN = Pattern.compile(INTENT_REGEX);

    private String _application;
    private Bundle _extras;

    private final ApplicationManager _applicationManager;

    public StatementLaunch(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.LAUNCH, context, 1, Integer.MAX_VALUE, ignoreOutcome, defaults, publisher);
        _applicationManager = new ApplicationManager(context);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        if (INTENT_PATTERN.matcher(_application).matches())
            return _applicationManager.launch(_application, false);

        return _applicationManager.launch(_application, _extras);
    }

    @Override
    public boolean parse(String[] args) {
        _application = args[0];
        // The whole argument array is passed in, including args[0].
        _extras = BundleUtils.parse(args);
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _application + " " + _extras.toString();
    }
}
