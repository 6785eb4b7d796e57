/*
 * Screen where the user types the content for one barcode format. onCreate reads the format key
 * and display name from the launching intent. It then fits the field to that format with a hint,
 * either a restricting key listener or a numeric keyboard, and a length cap. The generate and
 * clear buttons hand work to listener classes that read inputField, formatName and the static
 * format. The check-digit routines are static so the generate listener can call them before it
 * starts the image screen.
 */
package com.gallalio.android.barmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.NumberKeyListener;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.gallalio.ssaobjia.R;

public class InputActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it, and GenerateClickListener reads it; it starts as
     * QR_CODE and each onCreate overwrites it.
     */
    static String format;

    TextView inputField;
    String formatName;

    /**
     * Built once per activity; setFilters replaces the whole filter set, so the empty array
     * removes any length cap.
     */
    final InputFilter[] emptyFilters = new InputFilter[0];
    final InputFilter[] maxLength7Filters = new InputFilter[]{new InputFilter.LengthFilter(7)};
    final InputFilter[] maxLength11Filters = new InputFilter[]{new InputFilter.LengthFilter(11)};
    final InputFilter[] maxLength12Filters = new InputFilter[]{new InputFilter.LengthFilter(12)};
    final InputFilter[] maxLength80Filters = new InputFilter[]{new InputFilter.LengthFilter(80)};

    final NumberKeyListener code39Listener = new Code39KeyListener(this);
    final NumberKeyListener code128Listener = new AsciiKeyListener(this);
    final NumberKeyListener codabarListener = new CodabarKeyListener(this);

    static {
        format = "QR_CODE";
    }

    /**
     * Weights the 12 data digits from the right by 3,1,3,... and returns the digit that makes the
     * total a multiple of 10. Example 590123412345: odd-position sum 22 times 3 plus even sum 17
     * gives 83, 83 mod 10 is 3, so the check digit is 7.
     */
    public static int computeEan13Check(String digits) {
        int odd = 0;
        int even = 0;
        // EAN-8 input (7 digits) is padded to EAN-13 length
        if (digits.length() != 12) {
            digits = "00000" + digits;
        }
        // Lengths other than 7 or 12 end here with 0, and the caller still appends that 0.
        if (digits.length() != 12) return 0;

        for (int i = 0; i < digits.length(); i++) {
            // i counts from the right end, so even i picks the rightmost digit and every second
            // digit before it.
            int digit = digits.charAt(digits.length() - i - 1) - '0';
            if (i % 2 == 0) { // odd positions, counted from 1 at the right
                odd += digit;
            } else { // even positions
                even += digit;
            }
        }

        int check = (odd * 3 + even) % 10;
        check = 10 - check;
        // A remainder of 0 would give 10, which folds to 0; e.g. EAN-8 1234567 gives 16*3+12=60.
        if (check == 10) check = 0;
        return check;
    }

    /**
     * Same weighting over exactly 11 digits, and any other length gives 0. Example 03600029145:
     * odd sum 14 times 3 plus even sum 16 is 58, so the check digit is 2.
     */
    public static int computeUpcaCheck(String digits) {
        int odd = 0;
        int even = 0;
        if (digits.length() != 11) return 0;

        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - i - 1) - '0';
            if (i % 2 == 0) { // odd positions, counted from 1 at the right
                odd += digit;
            } else { // even positions
                even += digit;
            }
        }

        int check = (odd * 3 + even) % 10;
        check = 10 - check;
        if (check == 10) check = 0;
        return check;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        final Intent intent = getIntent();
        // The intent must carry Format, because the comparisons below call methods on it.
        format = intent.getStringExtra("Format");
        formatName = intent.getStringExtra("FormatName");

        setTitle(formatName);

        inputField = (TextView) findViewById(R.id.edit_input);

        // Code 39 and Code 128 use a restricting key listener, which also sets the field's input
        // type, plus an 80-character cap.
        if(format.equalsIgnoreCase("CODE_39")) {
            inputField.setHint(R.string.hint_input_code39);
            inputField.setKeyListener(code39Listener);
            inputField.setFilters(maxLength80Filters);
        } else if(format.equalsIgnoreCase("CODE_128")) {
            inputField.setHint(R.string.hint_input_code128);
            inputField.setKeyListener(code128Listener);
            inputField.setFilters(maxLength80Filters);
        } else if(format.equalsIgnoreCase("EAN_8")) {
            // Numeric formats drop the key listener and then set a number keyboard; the caps are
            // the data digits before the check digit: 7 for EAN-8, 12 for EAN-13, 11 for UPC-A.
            inputField.setKeyListener(null);
            inputField.setFilters(maxLength7Filters);
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setHint(R.string.hint_input_ean8);
        } else if(format.equalsIgnoreCase("EAN_13")) {
            inputField.setKeyListener(null);
            inputField.setFilters(maxLength12Filters);
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setHint(R.string.hint_input_ean13);
        } else if(format.equalsIgnoreCase("ITF")) {
            inputField.setKeyListener(null);
            inputField.setFilters(maxLength80Filters);
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setHint(R.string.hint_input_itf);
        } else if(format.equalsIgnoreCase("UPC_A")) {
            inputField.setKeyListener(null);
            inputField.setFilters(maxLength11Filters);
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputField.setHint(R.string.hint_input_upca);
        } else if(format.equalsIgnoreCase(BarcodeFormat.CODABAR.toString())) {
            inputField.setHint(R.string.hint_input_codabar);
            inputField.setKeyListener(codabarListener);
        } else {
            // Every other format takes free multi-line text with no cap, and only QR_CODE and
            // DATA_MATRIX get a hint.
            if(format.equalsIgnoreCase("QR_CODE") || format.equalsIgnoreCase("DATA_MATRIX")) {
                inputField.setHint(R.string.hint_input_qrcode);
            }
            inputField.setKeyListener(null);
            inputField.setFilters(emptyFilters);
            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        // Saved text is restored after the format setup, so the filters just set also apply to it.
        if(savedInstanceState != null) {
            inputField.setText(savedInstanceState.getCharSequence("TextInput", ""));
        }

        ((Button) findViewById(R.id.button_gen)).setOnClickListener(new GenerateClickListener(this));
        ((Button) findViewById(R.id.butClear)).setOnClickListener(new ClearClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the action-bar home button is handled, and it closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("TextInput", inputField.getText());
    }
}
