/*
 * Runs a five-slide first-use introduction built on AppIntro2, where each slide is a
 * GuidePageFragment told which drawable to show through its arguments. Finishing or skipping both
 * clear the "firstuse" flag in the "userinfo" preferences, then open MainActivity and close this
 * screen. LoginActivity reads that flag to decide whether to send the user here. Back asks for
 * confirmation before leaving the app.
 */
package com.quarolio.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;
import com.quarolio.client.R;

public class GuideActivity extends AppIntro2 {
    private static final String TAG = "GuideActivity";
    /**
     * This is the same "userinfo" preferences file LoginActivity reads, shared by name, so both
     * classes must keep the same file and key strings.
     */
    private SharedPreferences mUserInfoSP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserInfoSP = getSharedPreferences("userinfo", MODE_PRIVATE);

        // Hides the status bar while the intro runs.
        showStatusBar(false);

        // Each slide gets its own Bundle under the "guideImage" key, which GuidePageFragment reads
        // in onCreateView; slides appear in the order they are added, img_intro1 through
        // img_intro5.
        Fragment someFragment = new GuidePageFragment();
        Bundle someFragmentBundle = new Bundle();
        someFragmentBundle.putInt("guideImage", R.drawable.img_intro1);
        someFragment.setArguments(someFragmentBundle);
        addSlide(someFragment);

        Fragment someFragment2 = new GuidePageFragment();
        Bundle someFragmentBundle2 = new Bundle();
        someFragmentBundle2.putInt("guideImage", R.drawable.img_intro2);
        someFragment2.setArguments(someFragmentBundle2);
        addSlide(someFragment2);

        Fragment someFragment3 = new GuidePageFragment();
        Bundle someFragmentBundle3 = new Bundle();
        someFragmentBundle3.putInt("guideImage", R.drawable.img_intro3);
        someFragment3.setArguments(someFragmentBundle3);
        addSlide(someFragment3);

        Fragment someFragment4 = new GuidePageFragment();
        Bundle someFragmentBundle4 = new Bundle();
        someFragmentBundle4.putInt("guideImage", R.drawable.img_intro4);
        someFragment4.setArguments(someFragmentBundle4);
        addSlide(someFragment4);

        Fragment someFragment5 = new GuidePageFragment();
        Bundle someFragmentBundle5 = new Bundle();
        someFragmentBundle5.putInt("guideImage", R.drawable.img_intro5);
        someFragment5.setArguments(someFragmentBundle5);
        addSlide(someFragment5);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        // Do something when users tap on Done button.
        mUserInfoSP.edit().putBoolean("firstuse", false).commit();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // Do something when users tap on Skip button.
        mUserInfoSP.edit().putBoolean("firstuse", false).commit();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        exitApp(); //show the exit confirmation dialog
    }

    /**
     * The dialog is not cancelable, so the user must choose Yes or No; tapping outside it or
     * pressing Back will not dismiss it.
     */
    protected void exitApp() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.exit_dialog_title));
        dialog.setMessage(getResources().getString(R.string.exit_dialog_msg))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // On Lollipop and later, ExitActivity.exitApplication is called with the
                        // application context; on older versions only this activity is finished.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ExitActivity.exitApplication(getApplicationContext());
                        else
                            finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.exit_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // No only closes the dialog and leaves the intro on the slide it was
                        // showing.
                        dialogInterface.cancel();
                    }
                });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
}
