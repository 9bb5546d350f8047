/*
 * Base activity for the SDK screens that sets the screen orientation and turns setContentView into
 * a fixed init sequence. Every setContentView overload calls super and then onInit, onFindViews,
 * onInitViewData and onBindListener in that order. Subclasses therefore set their layout in
 * onCreate and do their setup in these hooks, which must call super. Image loader resources are
 * released on destroy and reset on low memory.
 */
package com.lanverix.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanverix.config.AppConfig;
import com.lanverix.utils.ImageLoaderUtilV2;

public class RootActivity extends FragmentActivity {

    /**
     * 2048 × 1024 = 2,097,152 bytes, i.e. 2 MB.
     */
    public final static long MAX_FILE_SIZE = 2048 * 1024;
    private Bundle mSavedInstanceState;
    private boolean mHasDestroyed;
    /**
     * When true, the orientation comes from the config store. A subclass must call
     * setUseStoredOrientation(false) before super.onCreate to force portrait.
     */
    private boolean mUseStoredOrientation = true;

    public void setUseStoredOrientation(boolean useStoredOrientation) {
        mUseStoredOrientation = useStoredOrientation;
    }

    private void onSetContentView() {

        // Extras are read first, then views are found, then data is filled in, then listeners are
        // bound; each step relies on the one before it.
        onInit();
        onFindViews();
        onInitViewData();
        onBindListener();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if(mUseStoredOrientation){
            // 0 gives landscape and 1 gives portrait; any other stored value leaves the
            // orientation unset.
            if(AppConfig.configStore.getScreenOrientation()==0){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            }else if(AppConfig.configStore.getScreenOrientation()==1){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            }
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
        }


        // Kept for getSavedInstanceState until clearSavedInstanceState drops it.
        mSavedInstanceState = savedInstanceState;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Image resources tied to this activity are cleaned before it is marked destroyed.
        ImageLoaderUtilV2.instance.clean(this);
        mHasDestroyed = true;
    }

    @CallSuper
    protected void onInit() {
    }

    @CallSuper
    protected void onFindViews() {
    }

    @CallSuper
    protected void onInitViewData() {
    }

    @CallSuper
    protected void onBindListener() {
    }

    @Override
    @CallSuper
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    protected Bundle getSavedInstanceState() {
        return mSavedInstanceState;
    }

    protected void clearSavedInstanceState() {
        mSavedInstanceState = null;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onSetContentView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onSetContentView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onSetContentView();
    }

    public boolean hasDestroyed() {
        return mHasDestroyed;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar home button closes the activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Image loader state is reset to give memory back.
        ImageLoaderUtilV2.instance.reset();

    }


}
