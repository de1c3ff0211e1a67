/*
 * Abstract base for the library's activities. Every onCreate runs the Play services check after
 * the platform setup, and getFrsipApplication casts the application object, so the app must be a
 * FrsipApplication subclass.
 */
package com.welsanor.frsiplibrary.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import unnamed.PlayServicesChecker;

public abstract class FrsipBaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayServicesChecker.INSTANCE.checkPlayServices(this);
    }

    public FrsipApplication getFrsipApplication() {
        return (FrsipApplication) getApplication();
    }
}
