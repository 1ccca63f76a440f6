/*
 * Shows either the day or the night choghadia chart, chosen by a mode string, and opens the same
 * chart in a zoomable dialog when tapped. The mode is stored in the fragment arguments so it
 * survives recreation. onCreate reads it back, and onCreateView and the click handler both pick
 * the drawable from it.
 */
package org.talleria.nirnay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.talleria.nirnay.utils.TouchImageView;

@SuppressWarnings("ALL")
public final class ChoghadiaFragment extends android.support.v4.app.Fragment {

    View rootView;
    Context context;
    ImageView choghadiaImage;

    private static final String ARG_PARAM1 = "param1";
    private String mode;

    public ChoghadiaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this rather than the empty constructor, since mode is only set from these arguments.
     */
    public static ChoghadiaFragment newInstance(String param1) {
        ChoghadiaFragment fragment = new ChoghadiaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.chtabs, container, false);
        context = getActivity();
        choghadiaImage = (ImageView) rootView.findViewById(R.id.ivChDay);
        // mode must come through newInstance; with no arguments it stays null and this call
        // throws. Only "Day" and "Night" set a background, and any other value leaves the view
        // without one.
        if (mode.equals("Day")) {
            choghadiaImage.setBackground(getResources().getDrawable(R.drawable.choghadia));
        } else if (mode.equals("Night")) {
            choghadiaImage.setBackground(getResources().getDrawable(R.drawable.choghadia_n));
        }

        // Launch Choghadia Dialog
        choghadiaImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view1) {
                // A new dialog is built on each tap and closes when touched outside.
                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.chzlayout);
                dialog.setCanceledOnTouchOutside(true);
                TouchImageView img = (TouchImageView) dialog.findViewById(R.id.tivch);

                if (mode.equals("Day")) {
                    img.setImageResource(R.drawable.choghadia);
                } else if (mode.equals("Night")) {
                    img.setImageResource(R.drawable.choghadia_n);
                }

                // allow zooming up to 4x
                float s = 4;
                img.setMaxZoom(s);
                dialog.show();
            }
        });
        return rootView;
    }
}
