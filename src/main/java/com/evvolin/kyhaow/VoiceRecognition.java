package com.evvolin.kyhaow;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Launches the system speech recognizer and classifies its first transcript as yes, no or neither.
 */
public class VoiceRecognition {

	/**
	 * The calling activity must forward onActivityResult to onResult; any other request code
	 * yields 0.
	 */
	private static final int REQUEST_CODE = 1234;
	private ArrayList<String> positiveList;
	private ArrayList<String> negativeList;

	private Context m_Context;


    public VoiceRecognition(Context _c){
        m_Context=_c;
		defaultValueList();
	}

	/*
	 * The values that can answer yes or no
	 */
	private void defaultValueList() {

		// Matching uses every entry for exact equality, but only the first yes and first no
		// entries for substring checks.
		positiveList = new ArrayList<String>();
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_1));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_2));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_3));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_4));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_5));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_6));
		positiveList.add(m_Context.getString(R.string.voiceRecognition_yes_7));

		negativeList = new ArrayList<String>();
		negativeList.add(m_Context.getString(R.string.voiceRecognition_no_1));
		negativeList.add(m_Context.getString(R.string.voiceRecognition_no_2));
		negativeList.add(m_Context.getString(R.string.voiceRecognition_no_3));
		negativeList.add(m_Context.getString(R.string.voiceRecognition_no_4));

	}

	/* Checks to see if we have the Google Voice Search */
	public int checkGoogleVoiceSearch(Activity act) {
		// Returns 1 when no activity handles ACTION_RECOGNIZE_SPEECH, 0 when one does.
		PackageManager pm = act.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() == 0) {
			return 1; // Google Search non installé sur le tel
		}
		// le service Google voice Search est bien installe sur le telephone
		return 0;
	}

	public void startVoiceRecognitionActivity(Activity activity) {

		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
		// All three language extras get the device's language tag, e.g. "en-US".
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault()
				.toLanguageTag());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, Locale
				.getDefault().toLanguageTag());
		intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
				Locale.getDefault().toLanguageTag());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                m_Context.getString(R.string.voiceRecognition_voiceRecognition_window));

		try {
			// Without a recognizer the exception is swallowed and no result ever arrives.
			activity.startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			// pas de reconnaissance vocale disponible
		}
	}

	public int onResult(int requestCode, int resultCode, Intent data) {

		int i=0;
		if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
			ArrayList<String> matches = data	.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first match is checked, lowercased with the default locale to compare
			// against the word lists.
			String match = matches.get(0).toLowerCase(Locale.getDefault());
			// Yes is tested first, so a phrase containing both the first yes word and the first no
			// word returns 1.
			i = checkYesOrNo(match);

		}
        return i;
	}

	/*
	 * return 0 if not found return 1 if yes was found return 2 if non was found
	 */
	private int checkYesOrNo(String match) {

		// equals or contains a yes
		if ((positiveList.contains(match))
				|| (match.contains(m_Context.getString(R.string.voiceRecognition_yes_1)))) {
			return 1;
		}

		// equals or contains a no
		else if ((negativeList.contains(match))
				|| (match.contains(m_Context.getString(R.string.voiceRecognition_no_1)))) {
			return 2;
		}
		return 0;
	}

	public static void installGoogleVoiceSearch(Activity ownerActivity) {

		try {
			// Opens the store listing; without a store the exception is swallowed and nothing
			// happens.
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.google.android.voicesearch"));
			// NO_HISTORY keeps the store page off the back stack once the user leaves it.
			marketIntent
					.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
									| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			ownerActivity.startActivity(marketIntent);
		} catch (ActivityNotFoundException exception) {
			// pas de store disponible
		}

	}

}
