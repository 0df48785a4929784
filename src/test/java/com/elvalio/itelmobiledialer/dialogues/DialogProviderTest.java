/*
 * Builds dialogs through DialogProvider.newBuilder on a Robolectric activity and sets the
 * builder's fields. It then creates and shows each dialog and inspects its views by id: the icon,
 * the title colour and visibility, the button text, and what the link, cancel and OK views do when
 * clicked.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zoomtalk.marhaba_76804.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each kind of dialog opens with its icon and title colour and closes from its buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogProviderTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void eachTypeShowsItsIconAndColourAndOkDismisses() {
        // Each row holds a type's ordinal, its expected icon drawable and its title colour. The
        // ordinal lets a type sit in an int array, and values()[ordinal] below turns it back into
        // the type.
        int[][] kinds = {
                {DialogProvider.DialogType.WARNING.ordinal(), R.drawable.ic_dialog_warning, R.color.dialogYellow},
                {DialogProvider.DialogType.ERROR.ordinal(), R.drawable.ic_dialog_not_allowed, R.color.appRed},
                {DialogProvider.DialogType.GREEN.ordinal(), R.drawable.ic_dialog_success, R.color.appGreen}};
        for (int[] kind : kinds) {
            DialogProvider.DialogBuilder builder = DialogProvider.newBuilder(activity);
            builder.type = DialogProvider.DialogType.values()[kind[0]];
            builder.title = "Title";
            Dialog dialog = builder.create();
            dialog.show();
            ImageView icon = dialog.findViewById(R.id.ivDialogIcon);
            // The drawable's shadow keeps the resource id it was loaded from.
            assertEquals(kind[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(activity.getColor(kind[2]), ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getCurrentTextColor());
            // No cancel listener and no link text are set in this loop, so both views stay hidden.
            assertEquals(View.GONE, dialog.findViewById(R.id.bDialogCancel).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.tvDialogLink).getVisibility());
            dialog.findViewById(R.id.bDialogOk).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void cancelAndLinkListenersAndHiddenTitle() {
        final boolean[] clicked = new boolean[2];
        DialogProvider.DialogBuilder builder = DialogProvider.newBuilder(activity);
        // A null type leaves the icon view without a drawable, as checked after show.
        builder.type = null;
        builder.linkText = "more";
        builder.linkClickListener = v -> clicked[0] = true;
        builder.okText = "Go";
        builder.cancelClickListener = v -> clicked[1] = true;
        builder.setShowTitle(false);
        Dialog dialog = builder.create();
        dialog.show();
        assertNull(((ImageView) dialog.findViewById(R.id.ivDialogIcon)).getDrawable());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvDialogTitle).getVisibility());
        assertEquals("Go", ((TextView) dialog.findViewById(R.id.bDialogOk)).getText().toString());
        dialog.findViewById(R.id.tvDialogLink).performClick();
        dialog.findViewById(R.id.bDialogCancel).performClick();
        // Both listeners ran, each from its own view.
        assertTrue(clicked[0] && clicked[1]);
        // Without a context, create returns null instead of a dialog.
        assertNull(DialogProvider.newBuilder(null).create());
    }
}
