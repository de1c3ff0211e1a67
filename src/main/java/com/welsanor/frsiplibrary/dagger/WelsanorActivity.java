package com.welsanor.frsiplibrary.dagger;

import android.os.Bundle;
import android.os.PersistableBundle;

import dagger.android.support.DaggerAppCompatActivity;

import androidx.lifecycle.ViewModel;

/**
 * Abstract activity that creates its presenter when it is created.
 */
public abstract class WelsanorActivity<T extends ViewModel> extends DaggerAppCompatActivity {

    public T presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // presenter stays null until super.onCreate returns, so nothing called before this may
        // read it.
        presenter = createPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // The platform forwards to onCreate(Bundle), which creates the presenter.
        super.onCreate(savedInstanceState, persistentState);
    }

    public abstract T createPresenter();
}
