/*
 * A template tile that shows its image as the state-tinted background of one ImageView and
 * highlights it on press, like the ratio tile. setTemplate must come before any touch, since
 * releasing a touch reads the template's enabled flag.
 */
package com.lantavel.colorcam.collage.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.percent.PercentRelativeLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lantavel.colorcam.R;
import com.lantavel.colorcam.collage.model.Template;
import com.lantavel.colorcam.engine.utils.DrawableUtils;

public class CollageTemplateView extends PercentRelativeLayout {

    public final ImageView imageView;
    private Template template;

    public CollageTemplateView(Context context) {
        super(context);
        View container = inflate(context, R.layout.item_collage_template, this);
        imageView = (ImageView) container.findViewById(R.id.image);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setChildSelected(selected);
    }

    public void setTemplate(Template template) {
        this.template = template;
    }

    private void setChildSelected(boolean selected) {
        imageView.setSelected(selected);
    }

    public void setImagePath(String path) {
        // Drawable.createFromPath returns null for a path it cannot decode, and that null is
        // passed straight on, which clears the background.
        setImageDrawable(Drawable.createFromPath(path));
    }

    public void setImageDrawable(Drawable drawable) {
        Drawable background = drawable;
        // A null drawable skips tinting. Any other drawable is wrapped by DrawableUtils with
        // black, the accent colour and black again, in that order.
        if (drawable != null) {
            background = DrawableUtils.applyStateTint(drawable, Color.BLACK,
                    getResources().getColor(R.color.color_accent_primary),
                    Color.BLACK);
        }
        imageView.setBackgroundDrawable(background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setChildSelected(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // After release the highlight is kept only while the template is enabled. Here
                // enabled plays the part that selected plays in the ratio tile.
                if (!template.enabled) {
                    setChildSelected(false);
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }
}
