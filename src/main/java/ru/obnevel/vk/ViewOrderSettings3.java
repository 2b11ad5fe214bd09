/*
 * Builds an order form from the view_order_settings layout. Three header rows, for country, rate
 * and gender, each open a list of options, a seek bar picks a count, and the total coin cost is
 * shown as values change. Every setter stores its value in a field and then calls updateCoins,
 * which multiplies the count by the sum of the three option prices. Taps on headers and on options
 * all go through the single onClick, which acts after a 300 ms delay. The create button checks the
 * balance through MainActivity, asks for confirmation in a dialog, then hands the four chosen
 * values to the CreateOrderListener.
 */
package ru.obnevel.vk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.obnevel.vk.data.ApiParams;

public class ViewOrderSettings3 extends FrameLayout implements View.OnClickListener {
    
    /**
     * Receives the selection once the confirmation dialog reports button 1; it may stay null, and
     * then confirming does nothing.
     */
    private CreateOrderListener mCreateOrderListener;
    public void setCreateOrderListener(CreateOrderListener listener) {
        mCreateOrderListener = listener;
    }
    
    /**
     * Country header row: tapping it toggles mLayoutCountry, and mTextCountry shows the current
     * choice's text.
     */
    private AnimatedFrameLayout mBgCountry;
    private TextView mTextCountryTitle;
    private TextView mTextCountry;
    
    /**
     * Country option list below the header; onClick maps each of its four rows to one
     * ApiParams.Country value.
     */
    private LinearLayout mLayoutCountry;
    private AnimatedFrameLayout mBgCountryAny;
    private TextView mTextCountryAny;
    private AnimatedFrameLayout mBgCountryUkraine;
    private TextView mTextCountryUkraine;
    private AnimatedFrameLayout mBgCountryRussia;
    private TextView mTextCountryRussia;
    private AnimatedFrameLayout mBgCountryBelarus;
    private TextView mTextCountryBelarus;
    
    /**
     * Rate header row, toggling mLayoutRate the same way the country header toggles its list.
     */
    private AnimatedFrameLayout mBgRate;
    private TextView mTextRateTitle;
    private TextView mTextRate;
    
    /**
     * Rate option list; onClick maps its four rows to Rate1 through Rate4.
     */
    private LinearLayout mLayoutRate;
    private AnimatedFrameLayout mBgRate1;
    private TextView mTextRate1;
    private AnimatedFrameLayout mBgRate2;
    private TextView mTextRate2;
    private AnimatedFrameLayout mBgRate3;
    private TextView mTextRate3;
    private AnimatedFrameLayout mBgRate4;
    private TextView mTextRate4;
    
    /**
     * Gender header row, toggling mLayoutGender.
     */
    private AnimatedFrameLayout mBgGender;
    private TextView mTextGenderTitle;
    private TextView mTextGender;
    
    /**
     * Gender option list; onClick maps its three rows to Any, Male and Female.
     */
    private LinearLayout mLayoutGender;
    private AnimatedFrameLayout mBgGenderAny;
    private TextView mTextGenderAny;
    private AnimatedFrameLayout mBgGenderMale;
    private TextView mTextGenderMale;
    private AnimatedFrameLayout mBgGenderFemale;
    private TextView mTextGenderFemale;
    
    /**
     * mTextCount shows the rounded count written by setCount, and mTextCoins the total cost
     * written by updateCoins.
     */
    private TextView mTextCountTitle;
    private TextView mTextCount;
    private TextView mTextCoins;
    
    /**
     * Its progress is a step index, not the count itself; onProgressChanged turns an index into a
     * count and setCount turns a count back into an index.
     */
    private SeekBar mSeekCount;
    
    private AnimatedFrameLayout mBgButtonCreateOrder;
    private TextView mButtonCreateOrder;
    
    /**
     * Called with the final selection; the count has already been clamped and rounded by setCount.
     */
    public interface CreateOrderListener {
        public void onCreateOrder(ApiParams.Country country, ApiParams.Rate rate, ApiParams.Gender gender, int count);
    }
    
    public ViewOrderSettings3(Context context) {
        this(context, null);
    }
    
    public ViewOrderSettings3(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources res = context.getResources();
        // The tap background and the circle of every row, including the create button's, use this
        // same color.
        int itemsTapedColor = res.getColor(R.color.app_black);
        int itemsCircleColor = res.getColor(R.color.app_black);

        // Inflates into this view itself, so the findViewById calls below search the inflated
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_order_settings, this, true);
        
        mBgCountry = (AnimatedFrameLayout) findViewById(R.id.bgCountry);
        mBgCountry.setBackgroundTapedColor(itemsTapedColor);
        mBgCountry.setCircleColor(itemsCircleColor);
        mBgCountry.setOnClickListener(this);
        mTextCountryTitle = (TextView) findViewById(R.id.textCountryTitle);
        mTextCountryTitle.setTypeface(Font.getRegular());
        mTextCountry = (TextView) findViewById(R.id.textCountry);
        mTextCountry.setTypeface(Font.getRegular());
        
        mLayoutCountry = (LinearLayout) findViewById(R.id.layoutCountry);
        mBgCountryAny = (AnimatedFrameLayout) findViewById(R.id.bgCountryAny);
        mBgCountryAny.setBackgroundTapedColor(itemsTapedColor);
        mBgCountryAny.setCircleColor(itemsCircleColor);
        mBgCountryAny.setOnClickListener(this);
        mTextCountryAny = (TextView) findViewById(R.id.textCountryAny);
        mTextCountryAny.setTypeface(Font.getRegular());
        mBgCountryUkraine = (AnimatedFrameLayout) findViewById(R.id.bgCountryUkraine);
        mBgCountryUkraine.setBackgroundTapedColor(itemsTapedColor);
        mBgCountryUkraine.setCircleColor(itemsCircleColor);
        mBgCountryUkraine.setOnClickListener(this);
        mTextCountryUkraine = (TextView) findViewById(R.id.textCountryUkraine);
        mTextCountryUkraine.setTypeface(Font.getRegular());
        mBgCountryRussia = (AnimatedFrameLayout) findViewById(R.id.bgCountryRussia);
        mBgCountryRussia.setBackgroundTapedColor(itemsTapedColor);
        mBgCountryRussia.setCircleColor(itemsCircleColor);
        mBgCountryRussia.setOnClickListener(this);
        mTextCountryRussia = (TextView) findViewById(R.id.textCountryRussia);
        mTextCountryRussia.setTypeface(Font.getRegular());
        mBgCountryBelarus = (AnimatedFrameLayout) findViewById(R.id.bgCountryBelarus);
        mBgCountryBelarus.setBackgroundTapedColor(itemsTapedColor);
        mBgCountryBelarus.setCircleColor(itemsCircleColor);
        mBgCountryBelarus.setOnClickListener(this);
        mTextCountryBelarus = (TextView) findViewById(R.id.textCountryBelarus);
        mTextCountryBelarus.setTypeface(Font.getRegular());
        
        mBgRate = (AnimatedFrameLayout) findViewById(R.id.bgRate);
        mBgRate.setBackgroundTapedColor(itemsTapedColor);
        mBgRate.setCircleColor(itemsCircleColor);
        mBgRate.setOnClickListener(this);
        mTextRateTitle = (TextView) findViewById(R.id.textRateTitle);
        mTextRateTitle.setTypeface(Font.getRegular());
        mTextRate = (TextView) findViewById(R.id.textRate);
        mTextRate.setTypeface(Font.getRegular());
        
        mLayoutRate = (LinearLayout) findViewById(R.id.layoutRate);
        mBgRate1 = (AnimatedFrameLayout) findViewById(R.id.bgRate1);
        mBgRate1.setBackgroundTapedColor(itemsTapedColor);
        mBgRate1.setCircleColor(itemsCircleColor);
        mBgRate1.setOnClickListener(this);
        mTextRate1 = (TextView) findViewById(R.id.textRate1);
        mTextRate1.setTypeface(Font.getRegular());
        mBgRate2 = (AnimatedFrameLayout) findViewById(R.id.bgRate2);
        mBgRate2.setBackgroundTapedColor(itemsTapedColor);
        mBgRate2.setCircleColor(itemsCircleColor);
        mBgRate2.setOnClickListener(this);
        mTextRate2 = (TextView) findViewById(R.id.textRate2);
        mTextRate2.setTypeface(Font.getRegular());
        mBgRate3 = (AnimatedFrameLayout) findViewById(R.id.bgRate3);
        mBgRate3.setBackgroundTapedColor(itemsTapedColor);
        mBgRate3.setCircleColor(itemsCircleColor);
        mBgRate3.setOnClickListener(this);
        mTextRate3 = (TextView) findViewById(R.id.textRate3);
        mTextRate3.setTypeface(Font.getRegular());
        mBgRate4 = (AnimatedFrameLayout) findViewById(R.id.bgRate4);
        mBgRate4.setBackgroundTapedColor(itemsTapedColor);
        mBgRate4.setCircleColor(itemsCircleColor);
        mBgRate4.setOnClickListener(this);
        mTextRate4 = (TextView) findViewById(R.id.textRate4);
        mTextRate4.setTypeface(Font.getRegular());
        
        mBgGender = (AnimatedFrameLayout) findViewById(R.id.bgGender);
        mBgGender.setBackgroundTapedColor(itemsTapedColor);
        mBgGender.setCircleColor(itemsCircleColor);
        mBgGender.setOnClickListener(this);
        mTextGenderTitle = (TextView) findViewById(R.id.textGenderTitle);
        mTextGenderTitle.setTypeface(Font.getRegular());
        mTextGender = (TextView) findViewById(R.id.textGender);
        mTextGender.setTypeface(Font.getRegular());
        
        mLayoutGender = (LinearLayout) findViewById(R.id.layoutGender);
        mBgGenderAny = (AnimatedFrameLayout) findViewById(R.id.bgGenderAny);
        mBgGenderAny.setBackgroundTapedColor(itemsTapedColor);
        mBgGenderAny.setCircleColor(itemsCircleColor);
        mBgGenderAny.setOnClickListener(this);
        mTextGenderAny = (TextView) findViewById(R.id.textGenderAny);
        mTextGenderAny.setTypeface(Font.getRegular());
        mBgGenderMale = (AnimatedFrameLayout) findViewById(R.id.bgGenderMale);
        mBgGenderMale.setBackgroundTapedColor(itemsTapedColor);
        mBgGenderMale.setCircleColor(itemsCircleColor);
        mBgGenderMale.setOnClickListener(this);
        mTextGenderMale = (TextView) findViewById(R.id.textGenderMale);
        mTextGenderMale.setTypeface(Font.getRegular());
        mBgGenderFemale = (AnimatedFrameLayout) findViewById(R.id.bgGenderFemale);
        mBgGenderFemale.setBackgroundTapedColor(itemsTapedColor);
        mBgGenderFemale.setCircleColor(itemsCircleColor);
        mBgGenderFemale.setOnClickListener(this);
        mTextGenderFemale = (TextView) findViewById(R.id.textGenderFemale);
        mTextGenderFemale.setTypeface(Font.getRegular());

        mTextCountTitle = (TextView) findViewById(R.id.textCountTitle);
        mTextCountTitle.setTypeface(Font.getRegular());
        mTextCount = (TextView) findViewById(R.id.textCount);
        mTextCount.setTypeface(Font.getRegular());
        mTextCoins = (TextView) findViewById(R.id.textCoins);
        mTextCoins.setTypeface(Font.getRegular());

        mSeekCount = (SeekBar) findViewById(R.id.seekCount);
        // Must run after mTextCount, mTextCoins and mSeekCount are found, because it ends in
        // setCount. With mCount still 0, the count is clamped up to 10, and updateCoins shows 0
        // because no country is set yet. The listener is attached only afterwards, so this first
        // setProgress fires no callback.
        setMinOrder(10);
        mSeekCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below 1000 the bar moves in steps of 10, above it in steps of 100
                int count;
                // Example with mMinOrder 10: minorProgress is 99, so progress 0 to 98 gives 10 to
                // 990, progress 99 gives 1000 and the maximum progress 189 gives 10000. With
                // mMinOrder 2000, progress 30 gives 5000.
                if (mMinOrder < 1000) {
                    int minorProgress = 100-mMinOrder/10;
                    if (progress < minorProgress) {
                        count = mMinOrder+progress*10;
                    } else {
                        count = 1000 + (progress-minorProgress)*100;
                    }
                }
                else
                {
                    count = mMinOrder + progress * 100;
                }
                // Passes false so the bar is not moved again from inside its own callback.
                setCount(count, false);
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        mBgButtonCreateOrder = (AnimatedFrameLayout) findViewById(R.id.bgButtonCreateOrder);
        mBgButtonCreateOrder.setBackgroundTapedColor(itemsTapedColor);
        mBgButtonCreateOrder.setCircleColor(itemsCircleColor);
        mButtonCreateOrder = (TextView) findViewById(R.id.buttonCreateOrder);
        mButtonCreateOrder.setTypeface(Font.getRegular());
        mButtonCreateOrder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cost is the count times the sum of the three prices, the same formula as
                // updateCoins. The check goes through the last MainActivity, and the dialog is
                // built only when onCompleted reports true.
                MainActivity.getLastActivity().checkCoins(mCount*(mCountry.getPrice()+mRate.getPrice()+mGender.getPrice()), new MainActivity.OnCheckListener() {
                    @Override
                    public void onCompleted(boolean has) {
                        if (has) {
                            // The same total is formatted into the message string, so the amount
                            // the user confirms matches the amount that was checked.
                            String message = ViewOrderSettings3.this.getContext().getResources().getString(R.string.create_order_prepare_message, mCount*(mCountry.getPrice()+mRate.getPrice()+mGender.getPrice()));
                            DialogTwoButtons dialog = new DialogTwoButtons(ViewOrderSettings3.this.getContext());
                            dialog.setMessage(message);
                            dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
                            dialog.setButtons(R.string.dialog_button_cancel, R.string.dialog_button_create_order);
                            dialog.setListener(new DialogTwoButtons.Listener() {
                                @Override
                                public boolean onButtonClick(DialogTwoButtons dialog, int button) {
                                    // Only button index 1 creates the order; every button returns
                                    // true.
                                    if (button == 1) {
                                        if (mCreateOrderListener != null) {
                                            mCreateOrderListener.onCreateOrder(mCountry, mRate, mGender, mCount);
                                        }
                                    }
                                    return true;
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }
        });
        
        // Defaults are applied last, after every view is found. setCount(100) then moves the bar
        // to the matching index, which is 9 when the minimum is 10.
        setCountry(ApiParams.Country.Any);
        setRate(ApiParams.Rate.Rate1);
        setGender(ApiParams.Gender.Any);
        setCount(100);
    }
    
    @Override
    public void onClick(final View v) {
        // The Handler is created on the thread running onClick, so the runnable runs there 300 ms
        // later. The branch is chosen by the identity of v.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Opening one header's list closes the other two, so a header tap leaves at most
                // one list open. Tapping the header of an already open list closes it.
                if (v == mBgCountry) {
                    if (isCountryListShowed()) {
                        showCountryList(false);
                    } else {
                        showCountryList(true);
                        showRateList(false);
                        showGenderList(false);
                    }
                }
                else if (v == mBgRate) {
                    if (isRateListShowed()) {
                        showRateList(false);
                    } else {
                        showCountryList(false);
                        showRateList(true);
                        showGenderList(false);
                    }
                }
                else if (v == mBgGender) {
                    if (isGenderListShowed()) {
                        showGenderList(false);
                    } else {
                        showCountryList(false);
                        showRateList(false);
                        showGenderList(true);
                    }
                }
                else {
                    // Any option tap first closes all three lists and then applies the choice; a
                    // view matching no branch only closes them.
                    showCountryList(false);
                    showRateList(false);
                    showGenderList(false);
    
                    if (v == mBgCountryAny) {
                        setCountry(ApiParams.Country.Any);
                    }
                    else if (v == mBgCountryUkraine) {
                        setCountry(ApiParams.Country.Ukraine);
                    }
                    else if (v == mBgCountryRussia) {
                        setCountry(ApiParams.Country.Russia);
                    }
                    else if (v == mBgCountryBelarus) {
                        setCountry(ApiParams.Country.Belarus);
                    }
                    else if (v == mBgRate1) {
                        setRate(ApiParams.Rate.Rate1);
                    }
                    else if (v == mBgRate2) {
                        setRate(ApiParams.Rate.Rate2);
                    }
                    else if (v == mBgRate3) {
                        setRate(ApiParams.Rate.Rate3);
                    }
                    else if (v == mBgRate4) {
                        setRate(ApiParams.Rate.Rate4);
                    }
                    else if (v == mBgGenderAny) {
                        setGender(ApiParams.Gender.Any);
                    }
                    else if (v == mBgGenderMale) {
                        setGender(ApiParams.Gender.Male);
                    }
                    else if (v == mBgGenderFemale) {
                        setGender(ApiParams.Gender.Female);
                    }
                }
            }
        }, 300);
    }
    
    /**
     * INVISIBLE would also count as shown here, since only GONE means hidden. showCountryList only
     * ever sets VISIBLE or GONE.
     */
    private boolean isCountryListShowed() {
        return mLayoutCountry.getVisibility() != View.GONE;
    }
    private void showCountryList(boolean show) {
        if (show) {
            mLayoutCountry.setVisibility(View.VISIBLE);
        } else {
            mLayoutCountry.setVisibility(View.GONE);
        }
    }
    
    /**
     * Same visibility rule as isCountryListShowed, applied to the rate list.
     */
    private boolean isRateListShowed() {
        return mLayoutRate.getVisibility() != View.GONE;
    }
    private void showRateList(boolean show) {
        if (show) {
            mLayoutRate.setVisibility(View.VISIBLE);
        } else {
            mLayoutRate.setVisibility(View.GONE);
        }
    }
    
    /**
     * Same visibility rule as isCountryListShowed, applied to the gender list.
     */
    private boolean isGenderListShowed() {
        return mLayoutGender.getVisibility() != View.GONE;
    }
    private void showGenderList(boolean show) {
        if (show) {
            mLayoutGender.setVisibility(View.VISIBLE);
        } else {
            mLayoutGender.setVisibility(View.GONE);
        }
    }
    
    /**
     * Null until the constructor's setCountry call; updateCoins checks for that.
     */
    private ApiParams.Country mCountry;
    public void setCountry(ApiParams.Country country) {
        mCountry = country;
        mTextCountry.setText(mCountry.getText());
        updateCoins();
    }
    
    private ApiParams.Rate mRate;
    public void setRate(ApiParams.Rate rate) {
        mRate = rate;
        mTextRate.setText(mRate.getText());
        updateCoins();
    }
    
    private ApiParams.Gender mGender;
    public void setGender(ApiParams.Gender gender) {
        mGender = gender;
        mTextGender.setText(mGender.getText());
        updateCoins();
    }
    
    /**
     * After any setCount it lies between mMinOrder and 10000. It is a multiple of 10 below 1000
     * and a multiple of 100 from 1000 up.
     */
    private int mCount;
    public void setCount(int count) {
        setCount(count, true);
    }
    /**
     * Clamps, then rounds down. For example, 1234 becomes 1200, 57 becomes 50, and 5 becomes the
     * minimum. The clamping branches skip rounding because mMinOrder and 10000 are already round.
     */
    private void setCount(int count, boolean updateSeek) {
        mCount = count;
        if (mCount < mMinOrder) {
            mCount = mMinOrder;
        }
        else if (mCount > 10000) {
            mCount = 10000;
        }
        else if(mCount < 1000) {
            mCount = mCount/10*10;
        }
        else {
            mCount = mCount/100*100;
        }
        
        // Inverse of onProgressChanged: with mMinOrder 10, count 2500 gives 99 + 15 = 114, and
        // progress 114 maps back to 2500. Count 1000 gives 99, the boundary index.
        int seek;
        if (mMinOrder < 1000) {
            if (mCount <= 1000) {
                seek = (mCount - mMinOrder)/10;
            } else {
                seek = (100-mMinOrder/10) + (mCount - 1000)/100;
            }
        }
        else
        {
            seek = (mCount - mMinOrder)/100;
        }
        
        // The label always shows the rounded value, not the argument as passed.
        mTextCount.setText(""+mCount);
        if (updateSeek) {
            // setProgress can call onProgressChanged, which recomputes the same count and calls
            // back with updateSeek false, so the two do not loop.
            mSeekCount.setProgress(seek);
        }
        updateCoins();
    }
    
    private void updateCoins()
    {
        // The three options are null only during construction, between setMinOrder and the default
        // setters.
        if (mCountry == null || mRate == null || mGender == null) {
            mTextCoins.setText("0");
            return;
        }
        mTextCoins.setText(""+mCount*(mCountry.getPrice()+mRate.getPrice()+mGender.getPrice()));
    }
    
    private int mMinOrder;
    public void setMinOrder(int minOrder) {
        // Keeps the current count so it can be clamped again against the new minimum.
        int count = mCount;
        mMinOrder = minOrder;
        // Values below 10 fall back to 10, and so does 10000 or more, which would leave no range
        // above the minimum.
        if (mMinOrder < 10 || mMinOrder >= 10000) {
            mMinOrder = 10;
        }
        int max;
        // Example: a minimum of 257 rounds to 250, giving 75 ten-steps to 1000 plus 90
        // hundred-steps, so max is 165.
        if (mMinOrder < 1000) {
            mMinOrder = mMinOrder/10*10;
            // The 10-steps up to 1000, plus the 90 100-steps up to 10000.
            max = (100-mMinOrder/10) + 90;
        }
        else
        {
            mMinOrder = mMinOrder/100*100;
            // Only hundred-steps remain: a minimum of 2000 gives max 80, and 2000 + 80 * 100
            // reaches 10000.
            max = (100-mMinOrder/100);
        }
        // setMax runs before setCount so that the restored progress fits the new range.
        mSeekCount.setMax(max);
        setCount(count, true);
    }
}
