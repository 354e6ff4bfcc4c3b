/*
 * Shows one legal text chosen by the int extra "value": 1001 selects privacy, 1002 disclaimer,
 * 1005 refund, and every other value, including a missing extra (which reads as 1003), selects the
 * terms.
 */
package com.tornetia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tornetia.R;

public class HtmlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        // These terms values are the fallback whenever the switch below matches no case.
        int title = R.string.terms_title;
        int text = R.string.terms_text;
        switch (getIntent().getIntExtra("value", 1003)) {
            case 1001:
                title = R.string.privacy_title;
                text = R.string.privacy_text;
                break;
            case 1002:
                title = R.string.disclaimer_title;
                text = R.string.disclaimer_text;
                break;
            case 1005:
                title = R.string.refund_title;
                text = R.string.refund_text;
                break;
        }

        showToolbarWithBack(title);

        TextView tvText = findViewById(R.id.tv_text);
        tvText.setText(text);
    }
}
