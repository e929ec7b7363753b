/*
 * Lets the user pick the app language from a radio list, applies each pick at once, and restores
 * the starting language if the dialog is cancelled. The starting language is read from the default
 * Locale at construction. build() then inflates the layout, stores the header, button and group
 * views that applyLanguage rewrites, and checks the matching radio button. onClick must not run
 * before build(), because those view fields stay null until then. Results reach the Handler as
 * CHANGE_LANGUAGE_OK or CHANGE_LANGUAGE_NOK ordinals.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

import java.util.Locale;

public class LanguageDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Holds the language code from Locale.getDefault() at construction. It is used to preselect a
	 * button, to restore the language on cancel, and as the OK message's obj.
	 */
	private final String currentLanguage;
	/**
	 * When true, build() hides the Czech, Hungarian and Polish rows.
	 */
	private boolean limited;

	private Button okButton;
	private Button nokButton;

	private Handler handler;

	private TextView header;

	private RadioGroup languageGroup;

	private Context context;

	public LanguageDialog(Activity activity, Handler uih, boolean limited) {
		super(activity, R.style.NewDialog);

		this.context = activity.getApplicationContext();
		this.handler = uih;
		this.limited = limited;
		currentLanguage = Locale.getDefault().getLanguage();
		// Runs on every construction, before build().
		AppPreferences.setShowLanguageChooser(context);
	}

	@Override
	public void onClick(View v) {

		// Each language appears twice, once for its row (ll) and once for its radio button (rb),
		// and both ids lead to the same check and applyLanguage call.
		switch (v.getId()) {
			case R.id.llEnglish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbEnglish);
				applyLanguage("en");
				break;
			case R.id.rbEnglish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbEnglish);
				applyLanguage("en");
				break;
			case R.id.llGerman:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbGerman);
				applyLanguage("de");
				break;
			case R.id.rbGerman:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbGerman);
				applyLanguage("de");
				break;
			case R.id.llFrench:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbFrench);
				applyLanguage("fr");
				break;
			case R.id.rbFrench:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbFrench);
				applyLanguage("fr");
				break;
			case R.id.llSpanish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbSpanish);
				applyLanguage("es");
				break;
			case R.id.rbSpanish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbSpanish);
				applyLanguage("es");
				break;
			case R.id.llItalien:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbItalien);
				applyLanguage("it");
				break;
			case R.id.rbItalien:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbItalien);
				applyLanguage("it");
				break;
			case R.id.llDutch:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbDutch);
				applyLanguage("nl");
				break;
			case R.id.rbDutch:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbDutch);
				applyLanguage("nl");
				break;
			case R.id.llHungary:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbHungary);
				applyLanguage("hu");
				break;
			case R.id.rbHungary:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbHungary);
				applyLanguage("hu");
				break;
			case R.id.llCzech:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbCzech);
				applyLanguage("cs");
				break;
			case R.id.rbCzech:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbCzech);
				applyLanguage("cs");
				break;
			case R.id.llPolish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbPolish);
				applyLanguage("pl");
				break;
			case R.id.rbPolish:
				languageGroup.clearCheck();
				languageGroup.check(R.id.rbPolish);
				applyLanguage("pl");
				break;
			// By now any language picked here has already been applied by applyLanguage, while obj
			// still carries the code read at construction.
			case R.id.btOk:
				handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_LANGUAGE_OK.ordinal(), currentLanguage));
				dismiss();
				break;
			case R.id.btNOk:
				// cancel() runs onCancel, which restores the starting language and sends
				// CHANGE_LANGUAGE_NOK.
				cancel();
				break;
		}
	}

	/**
	 * Sets the language through AppUtils, then re-reads the header and button strings from
	 * resources so the open dialog shows them in the new language. header, okButton and nokButton
	 * must already be set by build().
	 */
	private void applyLanguage(String language) {
		AppUtils.setLanguage(context, language);
		header.setText(R.string.dialog_language_header);
		okButton.setText(context.getResources().getString(R.string.dialog_btn_ok).toUpperCase());
		nokButton.setText(context.getResources().getString(R.string.dialog_btn_nok).toUpperCase());
	}

	public Dialog build() {
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setOnCancelListener(this);

		View layout = View.inflate(context, R.layout.material_dialog_languages, null);

		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);

		header = (TextView) layout.findViewById(R.id.header);
		header.setText(R.string.dialog_language_header);
		okButton = (Button) layout.findViewById(R.id.btOk);
		nokButton = (Button) layout.findViewById(R.id.btNOk);

		languageGroup = (RadioGroup) layout.findViewById(R.id.myRadioGroup);
		// Any locale code other than the eight listed, such as "sv", falls through to English.
		if ("cs".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbCzech);
		} else if ("de".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbGerman);
		} else if ("es".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbSpanish);
		} else if ("fr".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbFrench);
		} else if ("hu".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbHungary);
		} else if ("it".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbItalien);
		} else if ("nl".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbDutch);
		} else if ("pl".equalsIgnoreCase(currentLanguage)) {
			languageGroup.check(R.id.rbPolish);
		} else {
			languageGroup.check(R.id.rbEnglish);
		}

		// Only OK and NOK get listeners here; the row and radio button listeners are attached
		// below.
		AppUtils.setClickListeners(this, okButton, nokButton);
		okButton.setText(context.getResources().getString(R.string.dialog_btn_ok).toUpperCase());
		nokButton.setText(context.getResources().getString(R.string.dialog_btn_nok).toUpperCase());

		layout.findViewById(R.id.llCzech).setOnClickListener(this);
		layout.findViewById(R.id.llGerman).setOnClickListener(this);
		layout.findViewById(R.id.llDutch).setOnClickListener(this);
		layout.findViewById(R.id.llEnglish).setOnClickListener(this);
		layout.findViewById(R.id.llSpanish).setOnClickListener(this);
		layout.findViewById(R.id.llFrench).setOnClickListener(this);
		layout.findViewById(R.id.llHungary).setOnClickListener(this);
		layout.findViewById(R.id.llItalien).setOnClickListener(this);
		layout.findViewById(R.id.llPolish).setOnClickListener(this);

		layout.findViewById(R.id.rbCzech).setOnClickListener(this);
		layout.findViewById(R.id.rbGerman).setOnClickListener(this);
		layout.findViewById(R.id.rbDutch).setOnClickListener(this);
		layout.findViewById(R.id.rbEnglish).setOnClickListener(this);
		layout.findViewById(R.id.rbSpanish).setOnClickListener(this);
		layout.findViewById(R.id.rbFrench).setOnClickListener(this);
		layout.findViewById(R.id.rbHungary).setOnClickListener(this);
		layout.findViewById(R.id.rbItalien).setOnClickListener(this);
		layout.findViewById(R.id.rbPolish).setOnClickListener(this);

		// Only the rows are hidden, and the listeners on their radio buttons stay attached.
		if (limited) {
			layout.findViewById(R.id.llCzech).setVisibility(View.GONE);
			layout.findViewById(R.id.llHungary).setVisibility(View.GONE);
			layout.findViewById(R.id.llPolish).setVisibility(View.GONE);
		}

		return this;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Re-applies the starting language to undo any pick made while the dialog was open, and
		// does so before the Handler is notified.
		applyLanguage(currentLanguage);
		handler.sendEmptyMessage(EventCode.CHANGE_LANGUAGE_NOK.ordinal());
		dismiss();
	}
}
