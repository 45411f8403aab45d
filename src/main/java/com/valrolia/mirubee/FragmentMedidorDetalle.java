/*
 * Builds one pager page from the Device given to newInstance: fixed text fields, then one padded,
 * tappable TextView per channel added to a layout at run time. Channel taps go to the hosting
 * activity, which is cast to OnFragmentInteractionListener for afegirFragment. The left and right
 * arrows go to the listener set with setCustomEventListener; until it is set, they do nothing.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.model.Channel;
import com.valrolia.model.Device;

/**
 * One page of the meters pager: the meter and its channels. A tap on a channel opens its real
 * time; left and right move the pager and are hidden on the first and last page.
 */
public class FragmentMedidorDetalle extends Fragment {

    /**
     * Callbacks for the page arrows, called from the click listeners built in onCreateView.
     */
    interface CustomFragmentMedidorDetalle_CustomEvent {
        void GO_Left();

        void GO_Right();
    }

    /**
     * Set only by newInstance; first and last decide which arrow is hidden.
     */
    private Device device;
    private boolean first;
    private boolean last;
    /**
     * Null until setCustomEventListener is called; the arrow clicks check it on each tap, so a
     * page without a listener ignores them.
     */
    private CustomFragmentMedidorDetalle_CustomEvent mListener;

    public static FragmentMedidorDetalle newInstance(Device device, boolean first, boolean last) {
        FragmentMedidorDetalle fragment = new FragmentMedidorDetalle();
        fragment.device = device;
        fragment.first = first;
        fragment.last = last;
        return fragment;
    }

    public void setCustomEventListener(CustomFragmentMedidorDetalle_CustomEvent eventListener) {
        mListener = eventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_medidor_detalle, container, false);
        ((TextView) rootView.findViewById(R.id.txt_descripcion)).setText(device.descriptionDevice);
        ((TextView) rootView.findViewById(R.id.txt_codigo)).setText(device.sid);
        ((TextView) rootView.findViewById(R.id.txt_tipo)).setText(device.meter_type_id);
        ((TextView) rootView.findViewById(R.id.txt_firmware)).setText(device.fw);
        ((TextView) rootView.findViewById(R.id.txt_fases)).setText(device.getPhaseDescription(getActivity()));

        LinearLayout canales = (LinearLayout) rootView.findViewById(R.id.lyt_canales);
        for (final Channel channel : device.channels) {
            TextView item = new TextView(getActivity());
            // 12 dp converted to pixels at the screen density and rounded: on a 320 dpi screen
            // that is 12 × 2 = 24 px on each side.
            int padding = Math.round(Utils.convertDpToPixel(12, getResources()));
            item.setPadding(padding, padding, padding, padding);
            item.setText(channel.description);
            // channel is final per loop pass, so each item's listener opens real time for its own
            // channel; the cast requires the host activity to implement
            // OnFragmentInteractionListener.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnFragmentInteractionListener) getActivity()).afegirFragment(FragmentRealTime.newInstance(device, channel));
                }
            });
            canales.addView(item);
        }

        // The two listeners read mListener at click time, not when they are built, so a listener
        // set after the view exists still takes effect.
        setPageArrows(rootView, first, last, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.GO_Left();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.GO_Right();
            }
        });
        return rootView;
    }

    /** The page's left and right controls, hidden on the first and the last page. */
    static void setPageArrows(View rootView, boolean first, boolean last, View.OnClickListener left, View.OnClickListener right) {
        // INVISIBLE rather than GONE keeps the hidden arrow's space, so the other arrow does not
        // shift; a single page has first and last both true and hides both.
        rootView.findViewById(R.id.btn_left).setVisibility(first ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.btn_right).setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        rootView.findViewById(R.id.btn_left).setOnClickListener(left);
        rootView.findViewById(R.id.btn_right).setOnClickListener(right);
    }
}
