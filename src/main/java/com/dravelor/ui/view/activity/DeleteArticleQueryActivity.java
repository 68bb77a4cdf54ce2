package com.dravelor.ui.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.dravelor.R;
import com.dravelor.api.ApiService;
import com.dravelor.api.KinveyService;
import com.dravelor.utils.events.EventType;
import com.dravelor.utils.events.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Asks before the own article "ITEM_ID" is deleted. A deleted article leaves the own articles
 * list at "POSITION".
 */
public class DeleteArticleQueryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_article_query);

        final String itemId = getIntent().getStringExtra("ITEM_ID");
        final int position = getIntent().getIntExtra("POSITION", -1);

        findViewById(R.id.delete_article_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.delete_article_submit).setOnClickListener(v -> {
            v.setEnabled(false);
            // No reason is asked for an article.
            KinveyService.getInstance().deleteItem(itemId, null, null, new ApiService.FailableCallback() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> {
                        EventBus.getDefault().post(new MessageEvent(EventType.DELETE_USER_ITEM, position));
                        finish();
                    });
                }

                @Override
                public void onFailure(Throwable t) {
                    runOnUiThread(() -> {
                        v.setEnabled(true);
                        Toast.makeText(DeleteArticleQueryActivity.this, R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        });
    }
}
