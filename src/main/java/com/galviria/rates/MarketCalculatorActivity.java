/*
 * Converts an amount between US dollars and Iraqi dinars with a calculator keypad, using buy and
 * sell rates for three regions taken from the launching intent's extras. The keypad listeners only
 * edit the input text. The result is recomputed by updateConversion when the equal button is
 * pressed or a region is chosen. The region toggles act as a radio group and copy one region's
 * sell and buy rates into divideRate and multiplyRate. The reverse button flips the direction,
 * keeps currencyCode and iraqiDinarFrom in step, and swaps the two displayed amounts.
 */
package com.galviria.rates;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Locale;

public class MarketCalculatorActivity extends Activity {

    /**
     * The rates are static, so they outlive a single activity instance; onCreate zeroes and
     * reloads them each time the activity is created.
     */
    private static double bagdadSellRate;
    private static double bagdadBuyRate;
    private static double northSellRate;
    private static double northBuyRate;
    private static double southSellRate;
    private static double southBuyRate;
    /**
     * The active rate pair: divideRate holds a sell rate and is used when the input is dinars,
     * multiplyRate holds a buy rate and is used when the input is dollars.
     */
    private static double divideRate;
    private static double multiplyRate;

    TextView toText;
    TextView fromText;
    TextView toCurrencyLabel;
    TextView fromCurrencyLabel;
    ImageView toFlag;
    ImageView fromFlag;

    ToggleButton northToggle;
    ToggleButton southToggle;
    ToggleButton bagdadToggle;

    /**
     * Holds "USD" while the input is dollars and "IQD" while it is dinars. The reverse button
     * reads it, but updateConversion reads only iraqiDinarFrom, so the two must be changed
     * together.
     */
    String currencyCode;
    boolean iraqiDinarFrom;

    SharedPreferences prefs;



    /**
     * Selects the bagdad toggle and its rates, with dollar input and both amounts at zero. It
     * dereferences the toggles and the label, flag and text views, so it may only run after
     * onCreate has looked all of them up.
     */
    public void resetToDefaults(){
        bagdadToggle.setChecked(true);
        northToggle.setChecked(false);
        southToggle.setChecked(false);
        divideRate = bagdadSellRate;
        multiplyRate = bagdadBuyRate;
        currencyCode = "USD";
        toCurrencyLabel.setText("\u062f\u064A\u0646\u0627\u0631"); // arabic "dinars"
        fromCurrencyLabel.setText("\u062F\u0648\u0644\u0627\u0631"); // arabic "dollars"
        toFlag.setImageResource(R.drawable.iraqflag);
        fromFlag.setImageResource(R.drawable.usaflag);
        // The text "0.000" parses to zero, so the first digit key replaces it instead of appending
        // to it.
        fromText.setText(String.format(Locale.ENGLISH, "0.000"));
        toText.setText(String.format(Locale.ENGLISH, "0.000"));
        iraqiDinarFrom = false;
    }

    /**
     * Parses the input and converts it in the current direction to three decimals. With
     * multiplyRate 1450, a dollar input of "2" gives "2900.000". With divideRate 1450, a dinar
     * input of "2900" gives "2.000". When the intent carried no extras every rate is 0, so a
     * dollar input shows "0.000".
     */
    public void updateConversion(){
        double convertedValue;
        double enteredValue;
        enteredValue = Double.valueOf(fromText.getText().toString());
        if(iraqiDinarFrom){
            convertedValue = enteredValue/divideRate;
        }else{
            convertedValue = enteredValue*multiplyRate;
        }
        // Locale.ENGLISH keeps a point as the decimal separator, so the text stays parseable after
        // the reverse button swaps it into the input.
        toText.setText(String.format(Locale.ENGLISH, "%1$.3f",convertedValue));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.market_calculator_layout);

        // Catching unexpected application crash
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("marketCalculatorActivity"));

        // checking preferences
        prefs = getSharedPreferences("IRAQ_DOLLAR_PREFS", MODE_PRIVATE);
        prefs.edit();
        IraqiExc app = (IraqiExc) getApplication();

        // Getting rates prices from calling activity
        Bundle extras = getIntent().getExtras();
        // Bundle.getDouble returns 0.0 for a missing key. Zeroing first also clears rates left in
        // the static fields by an earlier instance when this launch has no extras.
        bagdadSellRate = 0;
        bagdadBuyRate = 0;
        northSellRate = 0;
        northBuyRate = 0;
        southSellRate = 0;
        southBuyRate = 0;
        if(extras != null){
            bagdadSellRate = extras.getDouble("rateSellBagdad");
            bagdadBuyRate = extras.getDouble("rateBuyBagdad");
            northSellRate = extras.getDouble("rateSellNorth");
            northBuyRate = extras.getDouble("rateBuyNorth");
            southSellRate = extras.getDouble("rateSellSouth");
            southBuyRate = extras.getDouble("rateBuySouth");
         }

        // finding keyboard elements id
        final Button[] digitsBts = {
                (Button) findViewById(R.id.digit_0),
                (Button) findViewById(R.id.digit_1),
                (Button) findViewById(R.id.digit_2),
                (Button) findViewById(R.id.digit_3),
                (Button) findViewById(R.id.digit_4),
                (Button) findViewById(R.id.digit_5),
                (Button) findViewById(R.id.digit_6),
                (Button) findViewById(R.id.digit_7),
                (Button) findViewById(R.id.digit_8),
                (Button) findViewById(R.id.digit_9),
        };
        Button pointBt = (Button) findViewById(R.id.point_bt);
        ImageButton deleteBt = (ImageButton) findViewById(R.id.delete_bt);
        ImageButton backBt = (ImageButton) findViewById(R.id.back_bt);
        ImageButton reverseBt = (ImageButton) findViewById(R.id.reverse_bt);
        ImageButton equalBt = (ImageButton) findViewById(R.id.equal_bt);
        bagdadToggle = (ToggleButton) findViewById(R.id.bagdad_tb);
        northToggle = (ToggleButton) findViewById(R.id.north_tb);
        southToggle = (ToggleButton) findViewById(R.id.south_tb);


        // A ToggleButton flips its checked state before onClick runs, so isChecked is already the
        // new state. Checking this toggle clears the other two, loads its rates and recomputes the
        // result at once.
        bagdadToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bagdadToggle.isChecked()){
                    northToggle.setChecked(false);
                    southToggle.setChecked(false);
                    divideRate = bagdadSellRate;
                    multiplyRate = bagdadBuyRate;
                    updateConversion();
                }else{
                    // The user tapped the region that was already selected; checking it again
                    // keeps one region selected, matching the loaded rate pair.
                    bagdadToggle.setChecked(true);
                }
            }
        });
        // Same radio behaviour, loading the north sell and buy rates.
        northToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(northToggle.isChecked()){
                    bagdadToggle.setChecked(false);
                    southToggle.setChecked(false);
                    divideRate = northSellRate;
                    multiplyRate = northBuyRate;
                    updateConversion();
                }else{
                    northToggle.setChecked(true);
                }
            }
        });
        // Same radio behaviour, loading the south sell and buy rates.
        southToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(southToggle.isChecked()){
                    northToggle.setChecked(false);
                    bagdadToggle.setChecked(false);
                    divideRate = southSellRate;
                    multiplyRate = southBuyRate;
                    updateConversion();
                }else{
                    southToggle.setChecked(true);
                }
            }
        });

        fromCurrencyLabel = (TextView) findViewById(R.id.from_currency_tv);
        toCurrencyLabel  = (TextView) findViewById(R.id.to_currency_tv);
        fromFlag = (ImageView) findViewById(R.id.from_flag);
        toFlag  = (ImageView) findViewById(R.id.to_flag);
        fromText  = (TextView) findViewById(R.id.from_tv);
        toText  = (TextView) findViewById(R.id.to_tv);

        // setting default values after finding keyboard elements
        resetToDefaults();

        // Digit buttons actions
        for(int i=0; i<digitsBts.length; i++){
            // Copied into a final local so the anonymous listener captures this iteration's
            // button.
            final Button digitButton = digitsBts[i];
            digitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A value equal to zero is replaced rather than appended to. From "0.000",
                    // pressing 7 gives "7" and then 3 gives "73". Digit presses do not recompute
                    // the result.
                    float f = Float.valueOf(fromText.getText().toString());
                    if(f == 0 ){
                        fromText.setText(digitButton.getText().toString());
                    }else{
                        fromText.setText(fromText.getText().toString()+digitButton.getText().toString());
                    }
                }
            });
        }

        // point button: adds a point only once and never to a zero value
        pointBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String c = fromText.getText().toString();
                // For example, "12" becomes "12.", while "0.000" and "12.5" are left unchanged, so
                // a fraction below one cannot be typed.
                if(!c.contains(".") && Float.valueOf(c) != 0){
                    fromText.setText(fromText.getText().toString()+".");
                }
            }
        });

        // deleteBt  Action
        deleteBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "0.00" is the empty-input marker that the back button checks before deleting.
                fromText.setText(String.format(Locale.ENGLISH,"0.00"));
            }
        });

        // backBt  Action
        backBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the last character, and a one-character text becomes "0.00". For
                // example, "12.5" goes to "12.", then "12", then "1", then "0.00", after which
                // further presses do nothing. The default "0.000" stops after one press.
                if(!fromText.getText().toString().equalsIgnoreCase("0.00")){
                    String text = fromText.getText().toString();
                    if(text.length() > 1){
                        text = text.substring(0, text.length() - 1);
                    }else{
                        text = "0.00";
                    }
                    fromText.setText(String.format(Locale.ENGLISH,text));
                }
            }
        });

        // reverse Action
        reverseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "IQD" means the input is currently dinars, so this branch restores dollar input;
                // the USD branch switches to dinar input.
                if(currencyCode.equalsIgnoreCase("IQD")){
                    toCurrencyLabel.setText("\u062f\u064A\u0646\u0627\u0631"); // arabic "dinars"
                    fromCurrencyLabel.setText("\u062F\u0648\u0644\u0627\u0631"); // arabic "dollars"
                    toFlag.setImageResource(R.drawable.iraqflag);
                    fromFlag.setImageResource(R.drawable.usaflag);
                    currencyCode = "USD";
                    iraqiDinarFrom = false;
                }else if(currencyCode.equalsIgnoreCase("USD")) {
                    fromCurrencyLabel.setText("\u062f\u064A\u0646\u0627\u0631"); // arabic "dinars"
                    toCurrencyLabel.setText("\u062F\u0648\u0644\u0627\u0631"); // arabic "dollars"
                    fromFlag.setImageResource(R.drawable.iraqflag);
                    toFlag.setImageResource(R.drawable.usaflag);
                    currencyCode = "IQD";
                    iraqiDinarFrom = true;
                }

                // Swapping the texts makes the previous result the new input, so the two fields
                // stay a matching pair without recomputing. Input "2" with result "2900.000"
                // becomes input "2900.000" dinars with result "2".
                String text1 = fromText.getText().toString();
                fromText.setText(String.format(Locale.ENGLISH, toText.getText().toString()));
                toText.setText(String.format(Locale.ENGLISH, text1));
            }
        });

        // equalBt  Action
        equalBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            updateConversion();
            }
        });

    }
}
