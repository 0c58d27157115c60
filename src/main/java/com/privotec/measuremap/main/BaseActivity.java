/*
 * Empty abstract base for activities, adding nothing to AppCompatActivity.
 */
package com.privotec.measuremap.main;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
