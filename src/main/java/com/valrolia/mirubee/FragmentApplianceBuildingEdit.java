/*
 * The fields are set by newInstance, and the listener must be attached before the view is created,
 * because onCreateView calls it right away. Saving copies the edited fields into a new Appliance
 * and sends it off the UI thread with the Save task. On a 2xx result the listener closes and
 * reloads the list; otherwise an error dialog is shown.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Appliance;

/**
 * One page of the appliances pager: the appliance with its group's name, its name and power to
 * edit. Saving sends the change and closes the pager with the list reloaded; closing leaves the
 * appliance as it was.
 */
public class FragmentApplianceBuildingEdit extends Fragment {

    /**
     * Implemented by the pager host. getGroup maps a group id to the text shown for it.
     */
    interface IApplianceBuildingEdit {
        void close_pager();

        void close_and_updateview();

        void GO_Left();

        void GO_Right();

        String getGroup(String groupId);
    }

    private Appliance appliance;
    private boolean first;
    private boolean last;
    private IApplianceBuildingEdit mListener;
    private EditText edit_nombre;
    private EditText edit_potencia;

    /** The title is not shown: the page shows the appliance's own name. */
    public static FragmentApplianceBuildingEdit newInstance(Appliance appliance, String title, boolean first, boolean last) {
        FragmentApplianceBuildingEdit fragment = new FragmentApplianceBuildingEdit();
        fragment.appliance = appliance;
        fragment.first = first;
        fragment.last = last;
        return fragment;
    }

    public void setCustomEvent_IEditionAppliance(IApplianceBuildingEdit listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mListener must already be set; getGroup is called right after inflation.
        View rootView = inflater.inflate(R.layout.fragment_appliance_edit, container, false);
        ((TextView) rootView.findViewById(R.id.txt_grupo)).setText(mListener.getGroup(appliance.group_id));
        ((TextView) rootView.findViewById(R.id.txt_tipo)).setText(SingletonMirubee.getInstance().applianceTypes.get(appliance.type_id));
        edit_nombre = (EditText) rootView.findViewById(R.id.edit_nombre);
        edit_nombre.setText(appliance.name);
        edit_potencia = (EditText) rootView.findViewById(R.id.edit_potencia);
        edit_potencia.setText(String.valueOf(appliance.power));

        rootView.findViewById(R.id.btn_guardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new object is built so that the appliance shown is left unchanged until the
                // server accepts the edit. Only id, type_id, name and power are filled.
                Appliance edited = new Appliance();
                edited.id = appliance.id;
                edited.type_id = appliance.type_id;
                edited.name = edit_nombre.getText().toString();
                try {
                    // An input such as "2.5" gives 2.5, while "abc" or an empty field keeps the
                    // appliance's current power.
                    edited.power = Float.parseFloat(edit_potencia.getText().toString());
                } catch (NumberFormatException e) {
                    edited.power = appliance.power;
                }
                // The PUT runs on a background thread, because modifyAppliance blocks.
                new Save().execute(edited);
            }
        });
        rootView.findViewById(R.id.btn_cerrar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.close_pager();
            }
        });

        // Which arrows appear depends on first and last, and each arrow moves the pager through
        // the listener.
        FragmentMedidorDetalle.setPageArrows(rootView, first, last, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.GO_Left();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.GO_Right();
            }
        });
        return rootView;
    }

    private class Save extends AsyncTask<Appliance, Integer, ResponseServices> {
        @Override
        protected ResponseServices doInBackground(Appliance... edited) {
            return DeviceController.modifyAppliance(edited[0]);
        }

        @Override
        protected void onPostExecute(ResponseServices response) {
            // On success the listener closes the pager; on failure the pager stays open with the
            // edit in place.
            if (response.responseOK()) {
                mListener.close_and_updateview();
            } else if (getActivity() != null) {
                Utils.mostrarOneButton_Error(getActivity(), response, getResources().getString(R.string.error_guardar));
            }
        }
    }
}
