/*
 * Loads an ambassador's Instagram account, description and contact from the launching intent's
 * extras into three text fields, and sends the edited values through the ApiService when the save
 * button is tapped. The save handler reads all three fields, refuses to send unless each is
 * non-empty, and swaps the button for a progress bar until either callback restores it and shows a
 * toast. The three string fields are shared by the click handler and the getters, so the getters
 * report whatever was last loaded or typed. onCreate drives initViews, which wires everything up
 * once per activity creation.
 */
package com.dravelor.ui.view.lightcycle.ambassador;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soundcloud.lightcycle.DefaultActivityLightCycle;
import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.ui.view.activity.EditAmbassadorActivity;

/**
 * Ambassador Edit Cycle.
 */
public class AmbassadorEditCycle extends DefaultActivityLightCycle<EditAmbassadorActivity> {

    /**
     * One ApiService instance per cycle object; the save click handler is its only caller in this
     * class.
     */
    private ApiService api = KinveyService.getInstance(); // KinveyService

    /**
     * These three start as the intent extras and are overwritten on every save tap, so they hold
     * the latest typed values whether or not the save succeeded.
     */
    private String instagram; // Instagram account
    private String description; // Description
    private String contact; // Contact values

    /**
     * Initialize some views when the activity is shown to the user.
     *
     * @param activity The EditAmbassadorActivity class
     * @param bundle Optional saved-state Bundle
     */
    public void initViews(final EditAmbassadorActivity activity, Bundle bundle) {

        // Lookups go through the activity, so the layout must already be set when onCreate runs;
        // the views are final so the anonymous listener below can capture them.
        final EditText instagramField = (EditText) activity.findViewById(R.id.edit_ambassador_instagram);
        final EditText descriptionField = (EditText) activity.findViewById(R.id.edit_ambassador_description);
        final EditText contactField = (EditText) activity.findViewById(R.id.edit_ambassador_contact);
        final Button saveButton = (Button) activity.findViewById(R.id.edit_ambassador_save);
        final ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.edit_ambassador_progress_bar);

        // Get extras
        Bundle extras = activity.getIntent().getExtras();

        // Extras found
        if (extras != null) {
            // getString gives null for a missing key, and setText(null) leaves the field empty, so
            // a partial set of extras still fills what it can.
            this.instagram = extras.getString("instagram");
            this.description = extras.getString("description");
            this.contact = extras.getString("contact");

            // Set values
            instagramField.setText(instagram);
            descriptionField.setText(description);
            contactField.setText(contact);
        }

        // The listener reads the fields at tap time, not the values loaded from the extras.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get string values
                instagram = instagramField.getText().toString();
                description = descriptionField.getText().toString();
                contact = contactField.getText().toString();

                // Check if enough information was given by the user
                if (!instagram.isEmpty() && !description.isEmpty() && !contact.isEmpty()) {

                    // Change UI
                    saveButton.setVisibility(Button.GONE);
                    progressBar.setVisibility(ProgressBar.VISIBLE);

                    // Send the entry to our server
                    api.saveAmbassadorContent(instagram, description, contact, new ApiService.TaskCallback() {
                        @Override
                        public void onSuccess() {
                            // Update UI
                            saveButton.setVisibility(Button.VISIBLE);
                            progressBar.setVisibility(ProgressBar.GONE);

                            // Tell the user
                            Toast.makeText(activity, "Änderungen wurden gespeichert.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            // Update UI
                            saveButton.setVisibility(Button.VISIBLE);
                            progressBar.setVisibility(ProgressBar.GONE);

                            // Tell the user
                            Toast.makeText(activity, "Etwas ist schief gelaufen. Bitte" +
                                    " versuche es erneut.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                    Toast.makeText(activity, "Bitte fülle alle Felder aus.", Toast.LENGTH_SHORT)
                            .show();
            }
        });
    }

    /**
     * Returns the Instagram account.
     *
     * @return The Instagram account
     */
    public String getInstagram() {
        // Null if the intent had no extras and save has never been tapped.
        return this.instagram;
    }

    /**
     * Returns the description.
     *
     * @return The description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the contact message.
     *
     * @return The contact message
     */
    public String getContact() {
        return this.contact;
    }

    /**
     * Executed when the activity starts.
     *
     * @param activity The EditAmbassadorActivity class
     * @param bundle Optional saved-state Bundle
     */
    @Override
    public void onCreate(EditAmbassadorActivity activity, Bundle bundle) {
        // All setup happens in initViews, so it runs once for every creation of the activity.
        initViews(activity, bundle);
    }
}
