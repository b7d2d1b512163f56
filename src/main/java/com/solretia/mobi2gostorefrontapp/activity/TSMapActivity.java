package com.solretia.mobi2gostorefrontapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import com.solretia.mobi2gostorefrontapp.R;

/**
 * Shows the map layout and the tsmap options menu. It has no other logic.
 */
public class TSMapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tsmap);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tsmap, menu);
        // Returning true makes the inflated menu display.
        return true;
    }
}
