/*
 * Turns the raw input string into a JSON object and passes it to ValidateState, or reports a
 * format error.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check input data, parse it and go to ValidateState
 */
public class ParseState extends NullState {
    private final String _data;

    public ParseState(Context context, Publisher publisher, String data) {
        super(context, publisher);
        _data = data;
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.parsing_data));
    }

    @Override
    public State update() {
        // An abort set before parsing wins over any parse result.
        State state = super.update();

        if (state != null)
            return state;

        JSONObject json = null;
        try {
            json = new JSONObject(_data);
        } catch (JSONException e) {
            Log.e("Scan2Deploy", "json exception", e);
            _publisher.publish("\r" + getContext().getString(R.string.cant_parse_bad_format));
            // Unlike the other failure paths, the error state gets no JSON and an empty outcome
            // text, since no JSON object could be built.
            return new ErrorState(getContext(), _publisher, null, "");
        }

        _publisher.publish("\r"+getContext().getString(R.string.data_parsed));

        return new ValidateState(getContext(), _publisher, json);
    }
}
