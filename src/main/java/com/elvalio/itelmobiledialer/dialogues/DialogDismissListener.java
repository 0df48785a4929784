package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses its dialog on a click.
 */
public class DialogDismissListener implements View.OnClickListener {
    private final Dialog dialog;

    public DialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
