package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zoomtalk.marhaba_76804.R;

/**
 * Builds the custom dialog from airtel_ok_dialog_layout.
 */
public class DialogProvider {

	public static DialogBuilder newBuilder(Activity act) {
		return new DialogBuilder(act);
	}

	/**
	 * The defaults are WARNING type, empty texts, and a dialog that can be cancelled, closes on an
	 * outside touch and shows its title. Fields are package-private and set directly.
	 */
	public static class DialogBuilder {

		String title = "", message = "", linkText = null;

		View.OnClickListener linkClickListener = null;

		View.OnClickListener okClickListener = null;
		View.OnClickListener cancelClickListener = null;
		DialogInterface.OnCancelListener cancelListener = null;

		String okText = "", cancelText = "";
		DialogType type = DialogType.WARNING;

		boolean cancelable = true;
		boolean showTitle = true;
		boolean canceledOnTouchOutside = true;

		Activity activity;

		DialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public void setShowTitle(boolean show) {
			showTitle = show;
		}

		public Dialog create() {
			// With no activity, a null dialog is returned.
			if (activity == null)
				return null;
			Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.airtel_ok_dialog_layout);

			int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
			// The dialog is 90% of the screen width, so 1080 px gives 972. Height wraps the
			// content.
			int width = (int) (0.9 * widthPixels);
			int height = LinearLayout.LayoutParams.WRAP_CONTENT;

			Window win = dialog.getWindow();
			win.setLayout(width, height);
			win.setGravity(Gravity.CENTER);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

			ImageView iv = dialog.findViewById(R.id.ivDialogIcon);
			TextView tvTitle = dialog.findViewById(R.id.tvDialogTitle);
			TextView tvMsg = dialog.findViewById(R.id.tvDialogMessage);
			TextView tvLink = dialog.findViewById(R.id.tvDialogLink);
			Button bOk = dialog.findViewById(R.id.bDialogOk);
			Button bCancel = dialog.findViewById(R.id.bDialogCancel);

			// An empty button text keeps the label from the layout.
			if (!TextUtils.isEmpty(okText))
				bOk.setText(okText);
			if (!TextUtils.isEmpty(cancelText))
				bCancel.setText(cancelText);

			if (type == DialogType.WARNING) {
				iv.setImageResource(R.drawable.ic_dialog_warning);
				tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.dialogYellow));
			} else if (type == DialogType.ERROR) {
				iv.setImageResource(R.drawable.ic_dialog_not_allowed);
				tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.appRed));
			} else if (type == DialogType.GREEN) {
				iv.setImageResource(R.drawable.ic_dialog_success);
				tvTitle.setTextColor(ContextCompat.getColor(activity, R.color.appGreen));
			} else {
				// A null type shows no icon and leaves the title colour unchanged.
				iv.setImageResource(0);
			}

			tvTitle.setText(title);
			tvMsg.setText(message);

			// Link text that is null or only whitespace hides the link view.
			if (linkText != null && !linkText.trim().equals("")) {
				SpannableString span = new SpannableString(linkText);
				span.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
				tvLink.setText(span);
			} else
				tvLink.setVisibility(View.GONE);
			if (linkClickListener != null)
				tvLink.setOnClickListener(linkClickListener);

			// With no ok listener, ok only dismisses the dialog.
			if (okClickListener == null) {
				bOk.setOnClickListener(new DialogDismissListener(dialog));
			} else {
				bOk.setOnClickListener(okClickListener);
			}

			// The cancel button is shown only when a cancel click listener is set.
			if (cancelClickListener == null) {
				bCancel.setVisibility(View.GONE);
			} else {
				bCancel.setVisibility(View.VISIBLE);
				bCancel.setOnClickListener(cancelClickListener);
			}

			if (cancelListener != null)
				dialog.setOnCancelListener(cancelListener);

			// hiding the title
			if (!showTitle) {
				tvTitle.setVisibility(View.GONE);
			}

			return dialog;
		}

	}

	public enum DialogType {
		ERROR, WARNING, GREEN
	}

}
