/*
 * Compound view that inflates its row layout into itself and holds a title and a result text;
 * while no result is shown, the title label is hidden and appears as the result field's hint
 * instead.
 */
package ru.ralvodex.myugra.realty.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ralvodex.myugra.R;

/**
 * This class takes title and result of choosing to show it in one place.
 */
public class MyChooseView extends LinearLayout {
    private TextView mChoiceCategoryTextView;
    private TextView mChoiceResultTextView;

    public MyChooseView(Context context) {
        super(context);
        initView(context);
    }

    public MyChooseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyChooseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Shared by all three constructors; the layout is inflated with this as parent, so both text
     * views become children and can be found right away.
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.mimic_spinner_raw, this);
        mChoiceCategoryTextView = (TextView) findViewById(R.id.choice_category_text_view);
        mChoiceResultTextView = (TextView) findViewById(R.id.choice_result_text_view);
    }

    public void setText(String text) {
        mChoiceCategoryTextView.setText(text);
        setVisibleResult(false);
    }

    /**
     * text must be non-null; an empty string is ignored, leaving the previous result or the hint
     * in place.
     */
    public void setResultText(String text) {
        if (!text.equals("")) {
            mChoiceResultTextView.setText(text);
            setVisibleResult(true);
        }
    }

    /**
     * Clears the result and returns to the hint-only state.
     */
    public void resetResultText() {
        mChoiceResultTextView.setText("");
        setVisibleResult(false);
    }


    /**
     * Shows the title label only together with a result; when hiding it, the title text is copied
     * into the result field as its hint.
     */
    private void setVisibleResult(boolean isVisible) {
        mChoiceCategoryTextView.setVisibility(isVisible?VISIBLE:GONE);
        if (!isVisible) {
            mChoiceResultTextView.setHint(mChoiceCategoryTextView.getText());
        }
    }
}
