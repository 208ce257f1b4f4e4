package com.selvirex.wi_fish.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvirex.wi_fish.R;

/**
 * Fragment showing a message by the request from Activity. the message is generic,
 * i.e. OK button closes the dialog without doing any reaction on that.
 */
public class MessageDialog extends DialogFragment {

    /**
     * Shows message with given ID.
     *
     * @param activity - Activity calling this message to show
     * @param titleId - ID of resource, containing localized title message
     * @param contentId - ID of resource, containing localized dialog message to show
     * @param okButton - ID of resource, containing localized message for the OK button
     *                 acting as a positive button and closing the message
     */
    public static void show(
            Activity activity, int titleId, int contentId, int okButton) {
        // Fails early, before any string resource is resolved.
        if (activity == null) {
            throw new NullPointerException("Activity cannot be null");
        }

        final MessageDialog dialog = new MessageDialog();
        final Bundle args = new Bundle();
        // Strings are resolved now, so the arguments hold text rather than resource ids and are
        // restored with the fragment.
        args.putString(
                "com.selvirex.wi_fish.fragment.MessageDialog.title",
                activity.getString(titleId));
        args.putString(
                "com.selvirex.wi_fish.fragment.MessageDialog.message",
                activity.getString(contentId));
        args.putString(
                "com.selvirex.wi_fish.fragment.MessageDialog.positiveButton",
                activity.getString(okButton));
        dialog.setArguments(args);
        // Every message uses this same tag.
        dialog.show(activity.getFragmentManager(),
                "com.selvirex.wi_fish.fragment.MessageDialog.dialogMessage");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built.
        this.setStyle(
                DialogFragment.STYLE_NO_FRAME, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final LinearLayout result = (LinearLayout) inflater.inflate(
                R.layout.fragment_message, container, false);

        // Requires the arguments that show() sets. An instance created any other way fails on
        // these reads.
        final Bundle args = getArguments();

        final TextView dialogTitle = (TextView)
                result.findViewById(R.id.fragment_message_title);
        dialogTitle.setText(
                args.getString("com.selvirex.wi_fish.fragment.MessageDialog.title"));


        final TextView dialogContent = (TextView)
                result.findViewById(R.id.fragment_message_content);
        dialogContent.setText(
                args.getString("com.selvirex.wi_fish.fragment.MessageDialog.message"));

        final Button positiveButton = (Button)
                result.findViewById(R.id.fragment_message_positive);
        positiveButton.setText(args.getString(
                "com.selvirex.wi_fish.fragment.MessageDialog.positiveButton"));
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // OK only closes the dialog; no result is reported.
                dismiss();
            }
        });
        return result;
    }
}
