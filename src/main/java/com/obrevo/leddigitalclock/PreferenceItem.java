/*
 * A settings row that can show a drawable icon. The constructor sets an icon layout and reads the
 * icon from styled attributes. onBindView then puts that icon into the layout's icon view. setIcon
 * swaps the icon and asks for a rebind only when it changes.
 */
package com.obrevo.leddigitalclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PreferenceItem extends Preference {
    private Drawable mIcon;

    public PreferenceItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setLayoutResource(R.layout.preference_icon);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceItem, defStyle, 0);
        // Index 0 is the first attribute of the PreferenceItem styleable, and the result is null
        // when the XML doesn't set it.
        mIcon = a.getDrawable(0);
        a.recycle();

    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        ImageView iconView = (ImageView)view.findViewById(R.id.icon);
        
        // If the layout has no icon view or no icon is set, the image view is left untouched.
        if (iconView != null && mIcon != null) {
            iconView.setImageDrawable(mIcon);
        }
    }
    
    @Override
    public void setIcon(Drawable icon){
        // notifyChanged runs only when the icon goes from set to null, or to a drawable that is
        // not equal to the current one, which avoids needless rebinds.
        if ((icon == null && mIcon != null) || (icon != null && !icon.equals(mIcon))) {
            mIcon = icon;
            notifyChanged();
        }
    }
    
    @Override
    public Drawable getIcon() {
        return mIcon;
    }
}
