/*
 * newInstance packs the slide's texts, drawable id and colours into the arguments, and
 * onCreateView reads them back by the same keys to fill the inflated layout. The image view is
 * kept in a field so that onResume and onPause, which run after the view exists, can start and
 * stop its drawable when it is Animatable; a static drawable is left alone. Colours are applied as
 * given, so 0 makes that part fully transparent.
 */
package com.privotec.measuremap.fragments;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.privotec.measuremap.R;

/**
 * One onboarding slide: title, picture and text on a coloured background. An animated picture
 * plays while the slide is shown.
 */
public class IntroFragment extends Fragment {

    /**
     * Set in onCreateView and read in onResume and onPause, which rely on the view having been
     * created first.
     */
    private ImageView ivImage;

    /**
     * The colours are ARGB values; -1 is white.
     */
    public static IntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable,
                                            int bgColor, int titleColor, int descColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("drawable", imageDrawable);
        args.putInt("bg-color", bgColor);
        args.putInt("title-color", titleColor);
        args.putInt("desc-color", descColor);
        IntroFragment fragment = new IntroFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        View root = inflater.inflate(R.layout.intro_fragment, container, false);
        TextView tvTitle = (TextView) root.findViewById(R.id.intro_title_tv);
        TextView tvDescription = (TextView) root.findViewById(R.id.intro_description_tv);
        ivImage = (ImageView) root.findViewById(R.id.intro_image_iv);

        tvTitle.setText(args.getCharSequence("title"));
        tvTitle.setTextColor(args.getInt("title-color"));
        tvDescription.setText(args.getCharSequence("description"));
        tvDescription.setTextColor(args.getInt("desc-color"));
        // The drawable id must name an existing resource, otherwise loading it throws.
        ivImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), args.getInt("drawable")));
        root.setBackgroundColor(args.getInt("bg-color"));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        Drawable d = ivImage.getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps the animation from running while the slide is off screen;
        // onResume starts it again when the slide returns.
        Drawable d = ivImage.getDrawable();
        if (d instanceof Animatable) {
            ((Animatable) d).stop();
        }
    }
}
