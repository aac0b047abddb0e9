/*
 * Base for movie screens that adds no startup work of its own and makes each subclass supply
 * updateViews.
 */
package com.pelvilia.activity;

import android.os.Bundle;

import com.calnotor.activity.CalnoTorBaseActivity;

abstract public class MovieBaseActivity extends CalnoTorBaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceStates) {
    super.onCreate(savedInstanceStates);
  }

  abstract public void updateViews();
}
