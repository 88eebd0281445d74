/*
 * A plain View subclass with only the attribute-set constructor, the one used when inflating it
 * from layout XML.
 */
package com.evlalor.mylightningtracker.models;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
    public BannerView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }
}
