/*
 * Sets up the editor from the intent extras, then returns the text through returnResult, which
 * always finishes with RESULT_OK, so a caller tells an edit from a cancel only by
 * EXT_PERFORM_EDIT.
 */
package com.evrinex.autocadws.platform.app.text;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;

/**
 * Asks the user for the text of a text tool. The keyboard's Done action returns the text with
 * EXT_PERFORM_EDIT set; Back returns a cancel. Both come back as RESULT_OK with the callback
 * pointer the editor was started with.
 */
public class TextEditorActivity extends ManagedActivity
{
	/**
	 * EXT_MULTILINE, EXT_CALLBACK_POINTER and EXT_TEXT are read from the starting intent; the
	 * result carries EXT_CALLBACK_POINTER, EXT_PERFORM_EDIT and EXT_TEXT.
	 */
	public static final String EXT_MULTILINE = "multiLine";
	public static final String EXT_CALLBACK_POINTER = "callbackPointer";
	public static final String EXT_TEXT = "text";
	public static final String EXT_PERFORM_EDIT = "performEdit";
	
	private EditText _txtEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.text_editor);
		
		_txtEditor = (EditText) findViewById(R.id.textEditor_txtEditor);
		
		Intent intent = getIntent();
		int inputType = InputType.TYPE_CLASS_TEXT;
		if (intent.getBooleanExtra(EXT_MULTILINE, false))
		{
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		_txtEditor.setInputType(inputType);
		_txtEditor.setImeActionLabel(AndroidPlatformServices.localize("done"), EditorInfo.IME_ACTION_DONE);
		String text = intent.getStringExtra(EXT_TEXT);
		if (text != null)
		{
			_txtEditor.setText(text);
			// Puts the cursor after the given text so typing continues at its end.
			_txtEditor.setSelection(text.length());
		}
		_txtEditor.setOnEditorActionListener(editorActionListener);
	}
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			// The actionId is not checked, so any editor action, not only Done, returns the text
			// as an edit.
			returnResult(true);
			return true;
		}
	};
	
	@Override
	public void onBackPressed()
	{
		// Back returns a result instead of the default cancel, still with the text typed so far.
		returnResult(false);
	}
	
	private void returnResult(boolean performEdit)
	{
		hideKeyboard(_txtEditor);
		Intent data = new Intent();
		// The pointer is passed back as received; without the extra it is 0.
		data.putExtra(EXT_CALLBACK_POINTER, getIntent().getIntExtra(EXT_CALLBACK_POINTER, 0));
		data.putExtra(EXT_PERFORM_EDIT, performEdit);
		data.putExtra(EXT_TEXT, _txtEditor.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
