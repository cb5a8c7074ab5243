/*
 * A tappable tile that shows a ratio item's icon and label and highlights both while pressed or
 * selected. setRatio must be called before the first touch, because releasing a touch reads the
 * stored item's selected flag. Both setSelected and touch handling pass their state to the two
 * children through setChildSelected.
 */
package com.lantavel.colorcam.collage.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.percent.PercentRelativeLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.RatioItem;
import com.lantavel.colorcam.engine.utils.DrawableUtils;

public class CollageRatioView extends PercentRelativeLayout {

    private final ImageView imageView;
    private final TextView label;

    private RatioItem ratio;

    public CollageRatioView(Context context) {
        super(context);
        View container = inflate(context, R.layout.item_collage_ratio, this);
        imageView = (ImageView) container.findViewById(R.id.image);
        label = (TextView) container.findViewById(R.id.text);
        int color = context.getResources().getColor(R.color.color_accent_primary);
        // The first matching state set wins. Pressed, focused, activated, selected or checked give
        // the accent colour. The empty set at the end matches every other state and gives opaque
        // black (0xff000000).
        label.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_checked},
                new int[]{},
        }, new int[]{color, color, color, color, color, 0xff000000
        }));
    }

    public void setRatio(RatioItem ratio) {
        this.ratio = ratio;
        label.setText(this.ratio.label);
        imageView.setImageDrawable(DrawableUtils.loadDefaultStateDrawable(ratio.iconRes,
                getResources().getColor(android.R.color.black),
                getResources().getColor(R.color.adjust_icon_selected)));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setChildSelected(selected);
    }

    private void setChildSelected(boolean selected) {
        imageView.setSelected(selected);
        label.setSelected(selected);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The children light up as soon as the finger goes down, before any click is
                // decided.
                setChildSelected(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // On release or cancel the highlight stays only if the item is already marked
                // selected, so a tap that does not select it leaves no highlight behind. ratio
                // must be set before this point.
                if (!ratio.selected) {
                    setChildSelected(false);
                }
                break;
            }
        }
        // The superclass still handles every event, so click handling on this view works as usual.
        return super.onTouchEvent(event);
    }
}
