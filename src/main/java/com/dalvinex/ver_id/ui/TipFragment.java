/*
 * Builds a single tip page by reusing the guide layout: the texture view is removed from the hero
 * frame, a CrossOutView is layered in, and the text and image are picked by tip index while both
 * buttons are hidden. The static createView is shared with TipsActivity, which builds pages
 * directly. newInstance and onCreateView wrap the same view in a fragment whose index travels in
 * its arguments.
 */
package com.dalvinex.ver_id.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvinex.ver_id.R;

public class TipFragment extends Fragment {

    public static View createView(LayoutInflater inflater, ViewGroup container, int tipIndex) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        ViewGroup hero = view.findViewById(R.id.hero);
        hero.removeView(view.findViewById(R.id.textureView));
        CrossOutView crossOutView = new CrossOutView(view.getContext());
        FrameLayout.LayoutParams crossOutViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ((FrameLayout)view.findViewById(R.id.hero)).addView(crossOutView, 1, crossOutViewLayoutParams);
        int imageResId;
        int textResId;
        // Indexes 1 and 2 select the second and third tips; 0 and any other value fall back to the
        // first tip.
        switch (tipIndex) {
            case 1:
                imageResId = R.mipmap.head_with_glasses;
                textResId = R.string.tip2;
                break;
            case 2:
                imageResId = R.mipmap.busy_background;
                textResId = R.string.tip3;
                break;
            default:
                imageResId = R.mipmap.tip_sharp_light;
                textResId = R.string.tip1;
        }
        ((TextView)view.findViewById(R.id.text)).setText(textResId);
        ((ImageView)view.findViewById(R.id.imageView)).setImageResource(imageResId);
        view.findViewById(R.id.buttonLeft).setVisibility(View.GONE);
        view.findViewById(R.id.buttonRight).setVisibility(View.GONE);
        return view;
    }

    public static TipFragment newInstance(int tipIndex) {
        Bundle args = new Bundle();
        args.putInt("tipIndex", tipIndex);
        TipFragment fragment = new TipFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When state is being restored and the fragment still holds a view, that view is returned
        // instead of a new one being inflated.
        if (savedInstanceState != null && getView() != null) {
            return getView();
        }
        // With no arguments, or no stored index, the first tip is shown.
        int tipIndex = 0;
        if (getArguments() != null) {
            tipIndex = getArguments().getInt("tipIndex", 0);
        }
        return createView(inflater, container, tipIndex);
    }

}
