/*
 * A dialog that asks for the text of a future incoming message and shows a banner ad below the
 * field. When the keyboard's Done action fires, it hands the entered text to the hosting activity,
 * which must implement EditFutureMessageDialogListener.
 */
package com.talrevia.apps.chatsim;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class EditFutureMessageFragment extends DialogFragment implements TextView.OnEditorActionListener {
    private EditText mEditText;
    private AdView bAd;
    private AdRequest adRequest;
    public interface EditFutureMessageDialogListener {
        void onFinishEditDialog(String inputText);

    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public EditFutureMessageFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_future_dialog, container);
        mEditText = (EditText) view.findViewById(R.id.message_future_et);
        getDialog().setTitle(getString(R.string.message_incoming_future));
        bAd = (AdView) view.findViewById(R.id.future_adview);
        // A plain request, without the mediation extras that AdRequestProvider adds.
        adRequest = new AdRequest.Builder().build();
        bAd.loadAd(adRequest);
        mEditText.requestFocus();
        // Opens the soft keyboard together with the dialog so typing can start at once.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mEditText.setOnEditorActionListener(this);
        return view;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is handled; returning false for other actions leaves the EditText's default
        // behaviour in place.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            // A host activity that does not implement the listener makes this cast throw
            // ClassCastException.
            EditFutureMessageDialogListener activity = (EditFutureMessageDialogListener) getActivity();
            activity.onFinishEditDialog(mEditText.getText().toString());
            dismiss();
            return true;
        }
        return false;
    }
}
