package com.ixvitro.tvapp.Activities;

import android.support.v7.app.AppCompatActivity;

import com.ixvitro.tvapp.Data.Model.Program;

/**
 * Base of the screens that show programs (ProgramActivity, GenreDetailActivity).
 */
public abstract class IxvitroActivity extends AppCompatActivity {

    /** Called with the program a list action was taken on; a screen that keeps it overrides this. */
    public void setCurrentActionProgram(Program program) {
    }
}
