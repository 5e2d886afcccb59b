/*
 * One onboarding slide. newInstance stores a layout, an image and a background color resource id
 * in the argument bundle, onCreate copies them into fields, and onCreateView inflates the layout,
 * puts the image into its intro_image view and paints the background. Because the ids travel in
 * the arguments rather than through a constructor, the values survive the system recreating the
 * fragment.
 */
package ez.ezprice2.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ez.ezprice2.R;

public class IntroFragment extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private static final String IMAGE_ID = "imageId";
    private static final String BGCOLOR = "bgColor";

    private int layoutResId;
    private int imageId;
    private int bgColor;

    public static IntroFragment newInstance(int layoutResId, int imageId, int bgColor) {
        IntroFragment sampleSlide = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        args.putInt(IMAGE_ID, imageId);
        args.putInt(BGCOLOR, bgColor);
        sampleSlide.setArguments(args);

        return sampleSlide;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout key stands for all three values; without arguments, the three fields keep
        // their default of 0.
        if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            imageId = getArguments().getInt(IMAGE_ID);
            bgColor = getArguments().getInt(BGCOLOR);

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with attachToRoot false leaves attaching the view to the fragment manager.
        View view = inflater.inflate(layoutResId, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.intro_image);
        imageView.setImageResource(imageId);
        view.setBackgroundColor(getResources().getColor(bgColor));

        return view;
    }
}
