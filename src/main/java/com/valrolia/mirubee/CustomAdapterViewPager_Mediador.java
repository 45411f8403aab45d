/*
 * Pages through a list of devices, giving each page its own FragmentMedidorDetalle in a freshly
 * numbered frame. The adapter listens to every page fragment and forwards its left and right
 * requests to one outer listener, dropping them when none is set. Each page view is tagged with
 * its fragment so destroyItem removes the view and the fragment together.
 */
package com.valrolia.mirubee;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrolia.model.Device;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterViewPager_Mediador extends PagerAdapter implements FragmentMedidorDetalle.CustomFragmentMedidorDetalle_CustomEvent {

    Context mContext;
    LayoutInflater mLayoutInflater;
    FragmentManager manager;

    private List<Device> devices;

    interface CustomAdapterViewPager_Mediador_CustomEvent{
        void GO_Left();
        void GO_Right();
    }

    private CustomAdapterViewPager_Mediador_CustomEvent mListener;
    public void setCustomEventListener(CustomAdapterViewPager_Mediador_CustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * Starts with no devices, so the pager stays empty until addAll is called.
     */
    public CustomAdapterViewPager_Mediador(Context context, FragmentManager _manager) {
        mContext = context;
        manager = _manager;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        devices = new ArrayList<Device>();
    }

    /**
     * Appends without clearing the current list, then asks the pager to rebuild its pages.
     */
    public void addAll(final Device[] data){
        for(Device a:data){
            devices.add(a);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.item_pager, container, false);


        //If the fragment is created programmatically:
        FrameLayout fr = (FrameLayout) itemView.findViewById(R.id.container_item_pager);
        // A distinct id for each page keeps ft.replace from putting two fragments into one frame.
        int id = Utils.getNextIdVista();
        fr.setId(id);

        // With a single device, both first and last are true.
        boolean first= position==0;
        boolean last= position==devices.size()-1;

        FragmentMedidorDetalle m = FragmentMedidorDetalle.newInstance(devices.get(position), first, last);
        m.setCustomEventListener(this);

        //insert fragments replace
        FragmentTransaction ft = manager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment
        ft.replace(id, m);

        // Commit the transaction
        ft.commit();
        // The tag lets destroyItem find this page's fragment from the view alone.
        itemView.setTag(m);
        container.addView(itemView);
        // Returning the view makes it the page key that isViewFromObject compares by identity.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // the page's fragment goes with it
        manager.beginTransaction().remove((FragmentMedidorDetalle) ((View) object).getTag()).commit();
    }

    @Override
    public void GO_Left(){
        if(mListener!=null)
            mListener.GO_Left();
    }

    @Override
    public void GO_Right(){
        if(mListener!=null)
            mListener.GO_Right();
    }

}
