package com.dravelor.ui.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Ends the match "MATCH_ID" with a reason. An ended match leaves the match list, and the chat
 * gets RESULT_OK.
 */
public class DeleteMatchQueryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_match_query);

        final String matchId = getIntent().getStringExtra("MATCH_ID");
        final RadioGroup reasons = (RadioGroup) findViewById(R.id.delete_match_reason);
        final EditText description = (EditText) findViewById(R.id.delete_match_description);

        findViewById(R.id.delete_match_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.delete_match_submit).setOnClickListener(v -> {
            v.setEnabled(false);
            String reason = ((RadioButton) findViewById(reasons.getCheckedRadioButtonId())).getText().toString();
            KinveyService.getInstance().deleteMatch(matchId, reason, description.getText().toString(), new ApiService.StatusCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> {
                        EventBus.getDefault().post(new MessageEvent(EventType.DELETE_MATCH, matchId));
                        setResult(RESULT_OK);
                        finish();
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    runOnUiThread(() -> {
                        v.setEnabled(true);
                        Toast.makeText(DeleteMatchQueryActivity.this, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }
}
