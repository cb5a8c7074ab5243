/*
 * Holds one painting choice (a position, a colour resource id and a blend mode) and resolves the
 * colour through the app context's resources on every getColor2 call.
 */
package com.lantavel.colorcam.widget.beauty.painting;

import com.tormerio.app.framework.AppContext;

class PaintOption
{
    private int position, colorRes;
    private BlendMode filterType;

    public PaintOption(int position, int colorRes, BlendMode filterType)
    {
        this.position = position;
        this.colorRes = colorRes;
        this.filterType = filterType;
    }
    public int getPosition() {
        return position;
    }

    public int getColor2() {
        return AppContext.getContext().getResources().getColor(this.colorRes);
    }

    public BlendMode getFilterType() {
        return filterType;
    }
}
