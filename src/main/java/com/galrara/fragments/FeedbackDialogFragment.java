/*
 * Asks for a star rating and optional text about a call, then posts them to the server's
 * call-rating action through HttpRequestTask, together with the call id, both numbers and the
 * direction. The setters must be called before Send is pressed, since their values are read only
 * then. Sending is refused until the rating bar has changed at least once, and the dialog is
 * dismissed before the request starts.
 */
package com.galrara.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.galrara.app.R;
import com.galrara.app.ServerConfig;
import com.galrara.utils.HttpRequestTask;

import java.util.HashMap;

public class FeedbackDialogFragment extends DialogFragment {
    private static final String TAG = FeedbackDialogFragment.class.getName();

    private EditText feedbackEdit;
    private Button sendButton;
    private RatingBar ratingBar;
    /**
     * Set to true on the first rating change and never reset, so a rating left at its default is
     * refused rather than sent.
     */
    private Boolean ratingChanged = false;


    private String callId;
    private String fromNumber;
    private String toNumber;
    /**
     * Must be set before sending, because toString is called on it when the request is built.
     */
    private Boolean incoming;

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The user may dismiss without sending; then nothing is posted.
        this.setCancelable(true);

        final View dialogView = inflater.inflate(R.layout.fragment_feedback_dialog, null);
        builder.setView(dialogView);
        sendButton = (Button) dialogView.findViewById(R.id.sendFeedback);
        ratingBar = (RatingBar) dialogView.findViewById(R.id.ratingBarUserFeedback);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingChanged = true;
            }
        });

        feedbackEdit = (EditText) dialogView.findViewById(R.id.editTextUserFeedback);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Hides the keyboard opened by the text field before the toast or the dismissal.
                imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

                if (!ratingChanged) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            getString(R.string.rating_needed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    FeedbackDialogFragment.this.dismiss();
                    // Send the feedback to the server
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("callid", FeedbackDialogFragment.this.callId);
                    postParams.put("fromNumber", FeedbackDialogFragment.this.fromNumber);
                    postParams.put("toNumber", FeedbackDialogFragment.this.toNumber);
                    postParams.put("incoming", FeedbackDialogFragment.this.incoming.toString());
                    // The float rating is truncated to an int, so 3.5 stars is sent as "3".
                    postParams.put("rating", "" + (int) FeedbackDialogFragment.this.ratingBar.getRating());
                    // When the field is empty, description is left out entirely rather than sent
                    // blank.
                    if (!feedbackEdit.getText().toString().isEmpty()) {
                        postParams.put("description", feedbackEdit.getText().toString());
                    }

                    // The action travels as a query parameter on the configured server URL, and
                    // the other values go as post parameters.
                    new HttpRequestTask(postParams)
                            .execute(ServerConfig.getInstance().getServerUrl() + "?action=call-rating");
                }
            }
        });

        return builder.create();
    }

    public void setFromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    public void setToNumber(String toNumber) {
        this.toNumber = toNumber;
    }
}
