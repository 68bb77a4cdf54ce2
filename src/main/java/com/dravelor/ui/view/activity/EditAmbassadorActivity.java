package com.dravelor.ui.view.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.ambassador.AmbassadorEditCycle;

/**
 * Edits the own ambassador values given as the extras "instagram", "description" and "contact".
 */
public class EditAmbassadorActivity extends LightCycleAppCompatActivity<EditAmbassadorActivity> {

    /**
     * The profile's request code, and the result when no value changed.
     */
    public static final int RESULT_NO_DATA = 2201;

    // Light Cycle OOP Magic
    AmbassadorEditCycle editCycle = new AmbassadorEditCycle();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_edit_ambassador);
    }

    /**
     * On back, the values last sent go back to the profile; unchanged ones give RESULT_NO_DATA.
     */
    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (TextUtils.equals(editCycle.getInstagram(), intent.getStringExtra("instagram"))
                && TextUtils.equals(editCycle.getDescription(), intent.getStringExtra("description"))
                && TextUtils.equals(editCycle.getContact(), intent.getStringExtra("contact"))) {
            setResult(RESULT_NO_DATA);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra("instagram", editCycle.getInstagram())
                    .putExtra("description", editCycle.getDescription())
                    .putExtra("contact", editCycle.getContact()));
        }
        super.onBackPressed();
    }
}
