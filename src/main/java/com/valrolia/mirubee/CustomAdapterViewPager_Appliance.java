/*
 * Pages through a list of appliances, giving each page its own FragmentApplianceBuildingEdit
 * hosted in a freshly numbered frame. The adapter is also every page fragment's event listener and
 * forwards close, refresh, left, right and group lookups to one outer listener. Each page is its
 * inflated view, tagged with its fragment so destroyItem can remove both together.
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

import com.valrolia.model.Appliance;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterViewPager_Appliance extends PagerAdapter implements FragmentApplianceBuildingEdit.IApplianceBuildingEdit {

    Context mContext;
    LayoutInflater mLayoutInflater;
    FragmentManager manager;
    private List<Appliance> appliances;

    interface CustomAdapterViewPager_Appliance_CustomEvent{
        void close_pager();
        void close_and_updateview();
        void GO_Left();
        void GO_Right();
        String getGroup(String groupId);
    }

    private CustomAdapterViewPager_Appliance_CustomEvent mListener;
    public void setCustomEventListener(CustomAdapterViewPager_Appliance_CustomEvent eventListener) {
        mListener = eventListener;
    }

    /**
     * Starts with no appliances, so the pager shows no pages until addAll is called.
     */
    public CustomAdapterViewPager_Appliance(Context context, FragmentManager _manager) {
        mContext = context;
        manager = _manager;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appliances = new ArrayList<Appliance>();
    }

    /**
     * Appends to the current list without clearing it, then tells the pager to rebuild its pages.
     */
    public void addAll(final Appliance[] data){
        for(Appliance a:data){
            appliances.add(a);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return appliances.size();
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
        // ft.replace targets a container by id, so each page needs a distinct id or the fragments
        // would land in the same frame.
        int id = Utils.getNextIdVista();
        fr.setId(id);

        // These flags tell the fragment which ends of the list it sits at; with one appliance,
        // both are true.
        boolean first= position==0;
        boolean last= position==appliances.size()-1;

        FragmentApplianceBuildingEdit m = FragmentApplianceBuildingEdit.newInstance(appliances.get(position), "", first, last);
        m.setCustomEvent_IEditionAppliance(this);

        //insert fragments replace
        FragmentTransaction ft = manager.beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment
        ft.replace(id, m);

        // Commit the transaction
        ft.commit();
        // The tag keeps the fragment reachable from the page view that destroyItem receives.
        itemView.setTag(m);
        container.addView(itemView);
        // The view itself is the page key, matching the identity check in isViewFromObject.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // the page's fragment goes with it
        manager.beginTransaction().remove((FragmentApplianceBuildingEdit) ((View) object).getTag()).commit();
    }

    /**
     * Each forwarder drops the event when no outer listener is set.
     */
    @Override
    public void close_pager(){
        if(mListener!=null)
            mListener.close_pager();
    }

    @Override
    public void close_and_updateview(){
        if(mListener!=null)
            mListener.close_and_updateview();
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
    
    /**
     * Returns an empty string when no outer listener is set.
     */
    @Override
    public String getGroup(final String groupId){
        String rtn="";
        if(mListener!=null)
            rtn= mListener.getGroup(groupId);
        return rtn;
    }
}
