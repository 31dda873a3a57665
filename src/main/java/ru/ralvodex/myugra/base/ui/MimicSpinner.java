/*
 * Spinner look-alike: a clickable frame that shows a category label and the chosen item, and opens
 * a single-choice dialog of items when clicked. setInfo loads a category and an item array and
 * resets to no choice, stored as -1. A tap in the dialog calls setChoice and then notifies the
 * listener. setInfo must run before showDialog or setChoice, since both read mItems. The category
 * text view is visible only while a choice or the error hint is shown; otherwise the category
 * appears as the hint of the result view.
 */
package ru.ralvodex.myugra.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ralvodex.myugra.R;

/**
 * Custom "Spinner" including simple input order info (name for choice)
 */

public final class MimicSpinner extends FrameLayout {

    private final TextView mChoiceCategoryTextView;
    private final TextView mChoiceResultTextView;
    private final ImageView mSpinnerArrowView;

    /**
     * Optional; while it is null, dialog selections only update the view.
     */
    private OnItemSelectListener mOnItemSelectListener;

    private String[] mItems;
    /**
     * Index into mItems, or -1 for no choice; it is passed to the dialog as the checked row, so -1
     * checks none.
     */
    private int mChoice;

    public MimicSpinner(Context context) {
        this(context, null);
    }

    public MimicSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mimic_spinner_raw, this);
        mChoiceCategoryTextView = (TextView) findViewById(R.id.choice_category_text_view);
        mChoiceResultTextView = (TextView) findViewById(R.id.choice_result_text_view);
        mSpinnerArrowView = (ImageView) findViewById(R.id.spinner_arrow_view);
        setOnClickListener(new MimicOnClickListener());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The arrow is shown only while the spinner is enabled.
        mSpinnerArrowView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setOnItemSelectListener(OnItemSelectListener onItemSelectListener) {
        mOnItemSelectListener = onItemSelectListener;
    }

    public void setInfo(int categoryId, String[] items) {
        setInfo(getContext().getString(categoryId), items);
    }

    /**
     * Drops any earlier choice: with the category label hidden and the text empty, the result view
     * shows the category as its hint.
     */
    public void setInfo(String category, String[] items) {
        mChoice = -1;
        mItems = items;
        mChoiceCategoryTextView.setText(category);
        mChoiceResultTextView.setHint(category);
        mChoiceCategoryTextView.setVisibility(View.GONE);
        mChoiceResultTextView.setText("");
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                R.layout.city_choice_list_item, mItems);
        DialogInterface.OnClickListener listener = new DialogClickListenerImpl();
        builder.setSingleChoiceItems(adapter, mChoice, listener);
        AlertDialog dialog = builder.create();
        dialog.getListView().setBackgroundColor(getResources().getColor(R.color.color06));
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_large);
        dialog.getListView().setPadding(padding, padding, padding, padding);
        dialog.show();
    }

    public int getChoice() {
        return mChoice;
    }

    /**
     * choice must be a valid index into mItems, or the array access throws; it also restores the
     * normal color after setErrorHint.
     */
    public void setChoice(int choice) {
        mChoice = choice;
        mChoiceCategoryTextView.setVisibility(View.VISIBLE);
        mChoiceResultTextView.setText(mItems[mChoice]);
        mChoiceResultTextView.setTextColor(getResources().getColor(R.color.color17));
    }

    public void clearChoice() {
        mChoice = -1;
        mChoiceCategoryTextView.setVisibility(View.GONE);
        mChoiceResultTextView.setText("");
        mChoiceResultTextView.setTextColor(getResources().getColor(R.color.color17));
    }

    /**
     * The view is updated before the listener runs, so getChoice already returns index inside
     * onItemSelected.
     */
    private void onDialogItemClick(int index) {
        setChoice(index);
        if(mOnItemSelectListener != null) {
            mOnItemSelectListener.onItemSelected(MimicSpinner.this, index);
        }
    }

    /**
     * Marks a missing choice by showing the category label above the no_choice_made text in the
     * error color; mChoice is left unchanged.
     */
    public void setErrorHint() {
        mChoiceCategoryTextView.setVisibility(View.VISIBLE);
        mChoiceResultTextView.setText(R.string.no_choice_made);
        mChoiceResultTextView.setTextColor(getResources().getColor(R.color.error_text_color));
    }

    public interface OnItemSelectListener {
        public void onItemSelected(MimicSpinner sender, int selectedItem);
    }

    private class MimicOnClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            showDialog();
        }
    }

    private class DialogClickListenerImpl implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int choiceIdx) {
            // Only non-negative indexes are applied, and the dialog is dismissed in every case, so
            // one tap both selects and closes.
            if(choiceIdx >= 0) {
                onDialogItemClick(choiceIdx);
            }
            dialogInterface.dismiss();
        }
    }
}
