/*
 * Shows a web page through WebActivity's loading code but with its own layout, which adds an OK
 * button that closes the activity.
 */
package com.evrinex.autocadws.platform.app.web;

import android.view.View;
import android.widget.Button;

import com.evrinex.autocadws.R;

public class TermsOfUseActivity extends WebActivity
{
    private View.OnClickListener okClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };
    
    private Button _okButton;
    
    @Override
    protected void setLayout()
    {
        // WebActivity.onCreate calls this before looking up the web view and progress bar by id,
        // so this layout must contain both.
        setContentView(R.layout.terms_of_use);
        
        _okButton = (Button) findViewById(R.id.termsOfUse_OkBtn);
        
        _okButton.setOnClickListener(okClickListener);
    }
}
