/*
 * Shows one labeled row, a title and a value, by inflating a layout into itself and keeping its
 * two text views. The constructors that take a title and a value set both right after inflation.
 * The other constructors only inflate, so callers must fill the row later through the setters.
 */
package ru.ralvodex.myugra.realty.single;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ralvodex.myugra.R;

public class MyTypeView extends LinearLayout {
    private TextView mTypeTitle;
    private TextView mTypeResult;

    public MyTypeView(Context context, int titleResId, int objNameResId) {
        super(context);
        initView(context);
        setTitle(titleResId);
        setObjType(objNameResId);
    }

    public MyTypeView(Context context, int titleResId, String objName) {
        super(context);
        initView(context);
        setTitle(titleResId);
        setObjType(objName);
    }

    public MyTypeView(Context context) {
        super(context);
        initView(context);
    }

    public MyTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyTypeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflation has to run before any setter, because the setters use the two fields that are
     * assigned here. The layout is attached straight to this LinearLayout as its root.
     */
    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.my_type_view, this);
        mTypeTitle = (TextView) findViewById(R.id.typeTitle);
        mTypeResult = (TextView) findViewById(R.id.typeObj);
    }

    public void setTitle(int titleResId) {
        mTypeTitle.setText(titleResId);
    }

    public void setObjType(int objNameResId) {
        mTypeResult.setText(objNameResId);
    }

    /**
     * Despite the parameter name, this takes literal text, not a resource id. RealtyFragment
     * passes numbers here after turning them into strings.
     */
    public void setObjType(String objNameResId) {
        mTypeResult.setText(objNameResId);
    }
}
