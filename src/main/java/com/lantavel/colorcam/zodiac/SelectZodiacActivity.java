/*
 * Shows a three-column grid of zodiac signs, remembers the user's pick and opens the fortune page
 * for it. The adapter reports each tap through onZodiacSelected, which stores the sign in
 * preferences and in selectedZodiac. The button click then passes that index to
 * ZodiacFortuneActivity in two ways: as the "zodiac_number" extra and through ZodiacHelper.
 */
package com.lantavel.colorcam.zodiac;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.feature.zodiac.ZodiacHelper;
import com.lantavel.colorcam.R;
import com.lantavel.colorcam.album.media.DisplayUtils;
import com.lantavel.colorcam.utils.ButtonBackgrounds;

import net.vallara.service.HoroscopeData.ZodiacSign;

public class SelectZodiacActivity extends BaseActivity implements View.OnClickListener, ZodiacAdapter.OnZodiacSelectedListener{

    /**
     * Read when the activity object is built, so pressing the button before tapping any sign still
     * sends the last stored choice, or the index of ARIES when nothing was saved.
     */
    private int selectedZodiac = ZodiacUtils.loadSelectedZodiac();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_zodiac);

        RecyclerView zodiacRecyclerView = (RecyclerView) findViewById(R.id.zodiac_select_rv);
        zodiacRecyclerView.setLayoutManager(new GridLayoutManager(SelectZodiacActivity.this, 3));
        zodiacRecyclerView.setAdapter(new ZodiacAdapter(this));

        TextView getFortuneButton = (TextView) findViewById(R.id.get_zodiac_detail_button);
        // The last two arguments are 1 dp and 20 dp converted to pixels for the current screen
        // density.
        Drawable drawable = ButtonBackgrounds.createRippleButtonWithStroke(getResources().getColor(R.color.zodiac_inner_circle_color),
                getResources().getColor(R.color.handle_photo_gray_circle_ripple), getResources().getColor(R.color.zodiac_out_circle_stroke_unselected_color),
                getResources().getColor(R.color.zodiac_out_circle_stroke_unselected_color), DisplayUtils.dpToPx(1f), DisplayUtils.dpToPx(20));
        getFortuneButton.setBackground(drawable);
        getFortuneButton.setOnClickListener(this);

        ZodiacHelper.onZodiacPageCreated();
    }

    @Override
    public void onZodiacSelected(int zodiacIndex) {
        // Persisting here lets the adapter and this field start from the same sign the next time
        // the screen opens.
        ZodiacUtils.saveSelectedZodiac(ZodiacSign.fromIndex(zodiacIndex));
        selectedZodiac = zodiacIndex;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.get_zodiac_detail_button:
                // Show results page for zodiac
                Intent intent = new Intent(this, ZodiacFortuneActivity.class);
                // Send zodiac data to result page
                intent.putExtra("zodiac_number", selectedZodiac);
                // ZodiacHelper is set as well; the fortune page falls back to it only when its
                // intent carries no "zodiac_number" extra.
                ZodiacHelper.setSelectedZodiac(ZodiacSign.fromIndex(selectedZodiac));

                startActivity(intent);
                break;
            case R.id.select_zodiac_exit:
                finish();
                break;
        }
    }
}
