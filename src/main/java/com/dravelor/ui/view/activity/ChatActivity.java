package com.dravelor.ui.view.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.chat.ChatLightCycle;

public class ChatActivity extends LightCycleAppCompatActivity<ChatActivity> {

    // Light Cycle OOP Magic
    ChatLightCycle chatCycle = new ChatLightCycle();

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_chat);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The match was ended in DeleteMatchQueryActivity, so its chat closes.
        if (requestCode == 9954 && resultCode == RESULT_OK) {
            finish();
        }
    }
}
