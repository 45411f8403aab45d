/*
 * Takes the device to show from the singleton when the view is built and keeps its own reference
 * in device. The update button runs a task that asks the server for the update and, only when that
 * succeeds, fetches the device again. onPostExecute then writes the refreshed device back to the
 * singleton and redraws both texts. A failed request leaves the device and the screen as they were
 * and shows the server's message.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Device;

/**
 * Shows the firmware of SingletonMirubee.deviceToUpdate and the pending one, and asks the server
 * to update the meter.
 */
public class UpdateFirmware extends NewMainFragment {

    private Device device;
    private TextView txt_fw_actual;
    private TextView txt_fw_pendiente;

    public static UpdateFirmware newInstance() {
        UpdateFirmware fragment = new UpdateFirmware();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Actualizar firmware");
        View rootView = inflater.inflate(R.layout.fragment_update_firmware, container, false);
        // Read here rather than in newInstance, so the view shows whatever device the singleton
        // holds when it is built.
        device = SingletonMirubee.getInstance().deviceToUpdate;
        txt_fw_actual = (TextView) rootView.findViewById(R.id.txt_fw_actual);
        txt_fw_pendiente = (TextView) rootView.findViewById(R.id.txt_fw_pendiente);
        showFirmware();
        rootView.findViewById(R.id.btn_actualizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Update().execute();
            }
        });
        return rootView;
    }

    private void showFirmware() {
        txt_fw_actual.setText(device.fw);
        // The pending value counts as absent when it is null, the empty string or the text "null";
        // only then is the up-to-date string shown.
        boolean pending = device.last_fw_url != null && !device.last_fw_url.equals("") && !device.last_fw_url.equals("null");
        txt_fw_pendiente.setText(pending ? device.last_fw_url : getResources().getString(R.string.firmware_al_dia));
    }

    private class Update extends AsyncTask<Void, Integer, ResponseServices> {
        @Override
        protected void onPreExecute() {
            openLoading();
        }

        @Override
        protected ResponseServices doInBackground(Void... params) {
            ResponseServices response = DeviceController.updateFirmware(device);
            if (response.responseOK()) {
                // The success callback stores the refreshed device in the field; onFailure keeps
                // the old one, so the screen then shows the firmware it showed before.
                DeviceController.getDeviceInfo(device, new DeviceController.IResposta_Device() {
                    @Override
                    public void onSuccess(Device d) {
                        device = d;
                    }

                    @Override
                    public void onFailure(ResponseServices r) {
                    }
                });
            }
            return response;
        }

        @Override
        protected void onPostExecute(ResponseServices response) {
            closeLoading();
            // The fragment may have been detached while the request ran; then neither the
            // singleton nor the view is touched.
            if (getActivity() == null) {
                return;
            }
            if (response.responseOK()) {
                SingletonMirubee.getInstance().deviceToUpdate = device;
                showFirmware();
            } else {
                Utils.mostrarOneButton_Error(getActivity(), response, getResources().getString(R.string.error_actualizar_firmware));
            }
        }
    }
}
