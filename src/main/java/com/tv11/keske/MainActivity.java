/*
 * Launcher entry point that immediately opens HomeActivity and finishes, so it never stays on the
 * back stack.
 */
package com.tv11.keske;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start HomeActivity directly
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
