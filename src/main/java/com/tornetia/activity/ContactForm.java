/*
 * A contact screen that checks that name, phone and message are all filled in, then hands a
 * prefilled email to whatever app handles mailto for the support address.
 */
package com.tornetia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.tornetia.R;

public class ContactForm extends BaseActivity {

    private EditText etName, etPhone, etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        showToolbarWithBack(R.string.contact_title);

        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        etMessage = findViewById(R.id.et_message);
        findViewById(R.id.btn_send).setOnClickListener(v -> send());
    }

    void send() {
        boolean complete = true;
        // The loop has no break, so every empty field gets its own error, not only the first one;
        // a value of only spaces counts as empty because of trim.
        for (EditText field : new EditText[]{etName, etPhone, etMessage}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.field_required));
                complete = false;
            }
        }
        if (!complete) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_subject, etName.getText()));
        // The body is the message, a blank line, then "name, phone", for example "Hello\n\ndemo,
        // 123".
        intent.putExtra(Intent.EXTRA_TEXT, etMessage.getText() + "\n\n" + etName.getText() + ", " + etPhone.getText());
        startActivity(intent);
    }
}
