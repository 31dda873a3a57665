/*
 * Fits the generic info view to magazine issues, adding only the constructors used from code and
 * from layout inflation.
 */
package ru.ralvodex.myugra.magazine;

import android.content.Context;
import android.util.AttributeSet;

import ru.ralvodex.myugra.base.cardscreen.BaseInfoView;
import ru.ralvodex.myugra.entities.MagazineIssue;

public class MagazineScreenView extends BaseInfoView<MagazineIssue> {

    public MagazineScreenView(Context context) {
        this(context, null);
    }

    public MagazineScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
