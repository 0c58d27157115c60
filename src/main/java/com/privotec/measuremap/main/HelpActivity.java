/*
 * Builds its screen in code from HELP: for each row, a bold 18 sp title followed by its steps in
 * 15 sp text, all in a vertical list with 16 dp padding inside a ScrollView. The Up button closes
 * the activity.
 */
package com.privotec.measuremap.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

/**
 * Explains each crosshair operation of the magic menu, step by step, with the same texts the map
 * shows as hints while an operation runs.
 */
public class HelpActivity extends BaseActivity {

    // Each row: the operation's title, then its steps in order.
    private static final int[][] HELP = {
            {R.string.help_title_add, R.string.help_add},
            {R.string.help_title_insert, R.string.help_insert_1, R.string.help_insert_2, R.string.help_insert_3},
            {R.string.help_title_move, R.string.help_move_1, R.string.help_move_2},
            {R.string.help_title_delete, R.string.help_delete},
            {R.string.help_title_circle, R.string.help_circle_1, R.string.help_circle_2},
            {R.string.help_title_rectangle, R.string.help_rectangle_1, R.string.help_rectangle_2, R.string.help_rectangle_3},
            {R.string.help_title_info, R.string.help_info},
            {R.string.split_polygon, R.string.help_split_poly_1, R.string.help_split_poly_2},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.help);
        }

        // 16 dp in pixels; a quarter of it spaces the steps and the gap below each title.
        int padding = Utils.convertPixelsFromDp(this, 16);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding, padding, padding);
        // Operations appear in the order of HELP, and operation[0] is always the title.
        for (int[] operation : HELP) {
            TextView title = new TextView(this);
            title.setText(operation[0]);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // The full padding above each title separates it from the previous operation's last
            // step.
            title.setPadding(0, padding, 0, padding / 4);
            list.addView(title);
            for (int i = 1; i < operation.length; i++) {
                TextView step = new TextView(this);
                // Steps are numbered when an operation has more than one.
                step.setText((operation.length > 2 ? i + ". " : "") + getString(operation[i]));
                step.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                step.setPadding(0, padding / 4, 0, padding / 4);
                list.addView(step);
            }
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        // The ScrollView is the whole content view, so help taller than the screen scrolls.
        setContentView(scrollView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's Up arrow only finishes this activity, returning to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
