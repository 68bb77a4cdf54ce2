/*
 * Hosts the bought highlight selection cycle in a screen with a title-less toolbar and an up
 * arrow. When a screen started with request code 123 returns result 1231, the cycle reloads its
 * highlights. Back and up both set result 1342 before finishing, so the caller sees one code for
 * either exit.
 */
package com.dravelor.ui.view.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.soundcloud.lightcycle.LightCycleAppCompatActivity;
import com.dravelor.R;
import com.dravelor.ui.view.lightcycle.highlight.SelectBoughtHighlightLightCycle;

public class SelectBoughtHighlightActivity
        extends LightCycleAppCompatActivity<SelectBoughtHighlightActivity> {

    SelectBoughtHighlightLightCycle boughtHighlightCycle
            = new SelectBoughtHighlightLightCycle();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both custom codes must match. Any other result, including RESULT_OK for request 123,
        // leaves the loaded highlights as they are.
        if(requestCode == 123 &&
                resultCode == 1231) {
            boughtHighlightCycle.loadHighlights();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(1342);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home) {
            setResult(1342);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setActivityContentView() {
        setContentView(R.layout.activity_select_bought_highlight);
        setSupportActionBar((Toolbar) findViewById(R.id.select_bought_highlight_toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
