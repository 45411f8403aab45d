/*
 * Shows live power readings for either the selected group or one device channel, fetching a new
 * measure every three seconds while the screen is resumed and polling is switched on. onResume
 * starts a Timer whose ticks launch an UpdateData task. Its background step fetches the measure,
 * and its UI step parses it into _lastMeasure, feeds both drawings, then hides the readings or
 * rebuilds the text through refreshScreenForNotPotentialScreen. Tapping the value or its unit
 * cycles valueshowed through watts, cost, voltage and current, and the text is built from the
 * stored measure and the singleton's bildingMaxTariff.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.controller.GroupController;
import com.valrolia.controller.UserController;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.LastMeasure;
import com.valrolia.model.PowerBuilding;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentRealTime extends NewMainFragment{

    /**
     * True when the screen measures the selected group; device and channel are then never read
     * from the arguments and stay null.
     */
    private boolean group;
    private Device device;
    private Channel channel;
    private TextView power_info;
    private TextView watts;
    private TextView equivaldria_info;
    /**
     * Latest parsed measure; null until the first successful poll, and modes 1 to 3 show nothing
     * while it is null.
     */
    private LastMeasure _lastMeasure;
    private Float _euros;
    /**
     * Signed power of the latest reading, where -999 marks a disconnected meter; null before the
     * first reading.
     */
    private Float _currentWatts;
    private RealTimeLineView drawable_RealTimeLine;
    private RealTimeView drawable_RealTime;
    /**
     * Previous signed value, compared with each new one so the gauge is only redrawn when the
     * reading changes.
     */
    private Float vAnterior;
    private Timer timer;
    private LinearLayout frame_cabecera;
    /**
     * Timer ticks start a fetch only while this is true, so nothing is fetched until startPolling
     * is called.
     */
    private boolean doPolling=false;

    public FragmentRealTime() {
    }

    /**
     * Factory for group mode; only the flag is stored, and the group is looked up in the singleton
     * on every poll.
     */
    public static FragmentRealTime newInstanceByGroup(){
        FragmentRealTime fragment = new FragmentRealTime();

        Bundle args = new Bundle();
        args.putBoolean("group", true);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Factory for device mode; the device and channel travel as parcelables and are restored in
     * onCreate.
     */
    public static FragmentRealTime newInstance(Device d,Channel c) {
        FragmentRealTime fragment = new FragmentRealTime();

        Bundle args = new Bundle();
        args.putBoolean("group", false);
        args.putParcelable("device", d);
        args.putParcelable("channel", c);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, group stays false and device and channel stay null.
        if (getArguments() != null) {
            group = getArguments().getBoolean("group");
            if(!group){
                device = getArguments().getParcelable("device");
                channel = getArguments().getParcelable("channel");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Real_time");

        //PREPARACIO DE TARIFES A REIVINDICAR A LES APIS
        final Group g = SingletonMirubee.getInstance().getGroupSelected();
        // The callbacks are empty, so nothing in this screen uses the result of this request
        // directly.
        if(g!=null) {
            final String ID_group = g.getGroupID_String();

            Thread thread_obtindrecurrentitensity = new Thread(new Runnable() {
                @Override
                public void run() {
                    GroupController.getMaxPowerForGroup(ID_group, new GroupController.IResposta_getMaxPowerForGroup() {
                        @Override
                        public void onSuccess_BC() {
                        }

                        @Override
                        public void onFailure_BC(ResponseServices er) {
                        }
                    });
                }
            });
            thread_obtindrecurrentitensity.start();
        }
        //FI
        View myInflatedView = inflater.inflate(R.layout.fragment_real_time, container,
                false);
        frame_cabecera = (LinearLayout)myInflatedView.findViewById(R.id.frame_cabecera);
        // The header stays hidden until refreshFWstatus finds firmware details for the device.
        frame_cabecera.setVisibility(View.INVISIBLE);
        frame_cabecera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device is put into the singleton before UpdateFirmware is opened, so the
                // next screen can take it from there; without a listener the tap does nothing.
                SingletonMirubee.getInstance().deviceToUpdate = device;
                UpdateFirmware nextFrag= UpdateFirmware.newInstance();
                if(mListener!=null)
                    mListener.afegirFragment(nextFrag);

            }
        });
        power_info = (TextView) myInflatedView.findViewById(R.id.power_info);
        equivaldria_info = (TextView) myInflatedView.findViewById(R.id.equivaldria_info);
        watts = (TextView) myInflatedView.findViewById(R.id.watts);
        drawable_RealTime = (RealTimeView) myInflatedView.findViewById(R.id.drawable_RealTime);
        drawable_RealTimeLine = (RealTimeLineView) myInflatedView.findViewById(R.id.drawable_RealTimeLine);
        power_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTypeScreenShowen();
            }
        });
        watts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTypeScreenShowen();
            }
        });
        // Value and unit stay hidden until the first good reading makes them visible in
        // onPostExecute.
        power_info.setVisibility(View.INVISIBLE);
        watts.setVisibility(View.INVISIBLE);
        refreshFWstatus();
        return myInflatedView;
    }

    /**
     * Cycles the display mode 0, 1, 2, 3 and back to 0, and redraws the text at once from the
     * stored measure instead of waiting for the next poll.
     */
    private void changeTypeScreenShowen(){
        //0 watts
        //1 euros
        //2 voltage
        //3 corrent
        switch(this.valueshowed){
            case 0:
                this.valueshowed=1;
                refreshScreenForNotPotentialScreen();
                break;
            case 1:
                this.valueshowed=2;
                refreshScreenForNotPotentialScreen();
                break;
            case 2:
                this.valueshowed=3;
                refreshScreenForNotPotentialScreen();
                break;
            case 3:
                this.valueshowed=0;
                refreshScreenForNotPotentialScreen();
                break;
            // Any value outside 0 to 3 is left as it is, so the cycle would stop there.
            default:
                break;
        }
    }

    /**
     * Builds the value, unit and info text for the current mode. Cost, voltage and current modes
     * are skipped until a measure exists, and the power-limit message is checked again after the
     * mode branch.
     */
    private void refreshScreenForNotPotentialScreen(){

        float valueshowed_float = 0;
        int decimals = 1;
        String power_text = "";
        // One-element holder for the info text; it stays empty unless the power-limit message
        // applies.
        String[] aux_equivaldria = {""};
        PowerBuilding bildingMaxTariff =SingletonMirubee.getInstance().bildingMaxTariff;
        if(this.valueshowed==0){
            this.watts.setText(getString(R.string.watts));
            // Watts mode needs a visible screen and a real reading; a null or -999 reading
            // switches to the disconnected message instead.
            if(IsVisible && _currentWatts!=null && _currentWatts!=-999) {
                equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_good);
                // Every branch rounds to whole watts, and the format prints no decimals, so for
                // example 1234.6 W is shown without a fraction.
                if (_currentWatts <= 10) valueshowed_float = Utils.myRound(_currentWatts, 0);
                else if (_currentWatts <= 100) valueshowed_float = Utils.myRound(_currentWatts, 0);
                else valueshowed_float = Utils.myRound(_currentWatts, 0);
                this.power_info.setText(String.format("%.0f", valueshowed_float));
                this.equivaldria_info.setText("");
            }else if(IsVisible) {
                if(_currentWatts==null || _currentWatts==-999) {
                    medidor_desconectado(true);
                }
            }
        }else{
            if(_lastMeasure!=null) {
                float value = 0f;
                if (this.valueshowed == 1) {
                    // without a tariff the voltage is shown instead of the cost
                    String eur_h = "V";
                    if(bildingMaxTariff!=null){
                        float eur_watts = _lastMeasure.power;
                        // A limit of 0 means no limit, so the normal cost always applies. Example:
                        // 2000 W with a limit of 3000 and a cost of 0.15 gives 2000 × 0.15 = 300,
                        // then 300 / 1000 = 0.3 per hour; at 4000 W, costOverLimit is used
                        // instead.
                        if(eur_watts<=bildingMaxTariff.powerLimit || bildingMaxTariff.powerLimit == 0.0f) {
                            eur_watts = eur_watts * bildingMaxTariff.cost;
                        }else {
                            eur_watts = eur_watts * bildingMaxTariff.costOverLimit;
                        }
                        value =  eur_watts/1000f;
                        // The user's currency is used as the unit when set, otherwise the euro
                        // sign, so 0.3 shows as "0.3" with "€/h".
                        if (SingletonMirubee.getInstance().getUserCurrency() != null
                                && !SingletonMirubee.getInstance().getUserCurrency().equals("")) {
                            eur_h = SingletonMirubee.getInstance().getUserCurrency() + "/h";
                        } else {
                            eur_h = "\u20ac" + "/h";
                        }
                    }else{
                        // Without a tariff, mode 1 shows voltage under the unit "V" with two
                        // decimals.
                        value = _lastMeasure.voltage;
                    }
                    decimals = 2;
                    power_text = eur_h;
                } else if (this.valueshowed == 2) {
                    value = _lastMeasure.voltage;
                    power_text = "V";
                } else if (this.valueshowed == 3) {
                    value = _lastMeasure.intensity;
                    decimals = 2;
                    if(bildingMaxTariff!=null){
                        power_text = "A";
                        // The limit message is shown only if the power is above the limit, the
                        // message is not empty and the limit is above zero.
                        if(_lastMeasure.power>bildingMaxTariff.powerLimit) {
                            if (bildingMaxTariff.powerLimitMessage != null && bildingMaxTariff.powerLimitMessage.length() > 0 && bildingMaxTariff.powerLimit > 0) {
                                aux_equivaldria[0] = bildingMaxTariff.powerLimitMessage;
                            }
                        }
                    }else{
                        // Without a tariff, current mode falls back to voltage like mode 1, but
                        // the rounding to two decimals set above still applies.
                        value = _lastMeasure.voltage;
                        power_text = "V";
                    }
                } else {
                    decimals = 2;
                }
                // The rounded float is joined to an empty string, so the text follows Java's float
                // formatting rather than a fixed number of decimals.
                valueshowed_float = Utils.myRound(value, decimals);
                this.power_info.setText(valueshowed_float + "");
                this.power_info.setVisibility(View.VISIBLE);
                this.watts.setText(power_text);
                this.equivaldria_info.setText(aux_equivaldria[0]);
                this.equivaldria_info.setGravity(Gravity.CENTER);
            }
        }


        // This check runs for every mode, so the limit message also replaces the empty info text
        // that watts mode set.
        if ( bildingMaxTariff != null) {
            if (_lastMeasure.power > bildingMaxTariff.powerLimit) {
                if (bildingMaxTariff.powerLimitMessage != null && bildingMaxTariff.powerLimitMessage.length() > 0 && bildingMaxTariff.powerLimit > 0) {
                    aux_equivaldria[0] = bildingMaxTariff.powerLimitMessage;
                    this.equivaldria_info.setText(aux_equivaldria[0]);
                    this.equivaldria_info.setGravity(Gravity.CENTER);
                }
            }
        }

    }
    /**
     * With hardInfo the disconnected text is shown in the bad style; without it the info line is
     * hidden. In both cases the value, unit and line chart are hidden, while the gauge stays as
     * last drawn.
     */
    private void medidor_desconectado(boolean hardInfo){
        if(hardInfo) {
            equivaldria_info.setText(getString(R.string.mirubee_desconectado));
            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_bad);
        }else{
            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_bad);
            equivaldria_info.setVisibility(View.INVISIBLE);
        }
        power_info.setVisibility(View.INVISIBLE);
        watts.setVisibility(View.INVISIBLE);
        drawable_RealTimeLine.setVisibility(View.INVISIBLE);

    }
    /**
     * Set in onResume and cleared in onPause; background fetches and UI updates are skipped while
     * it is false.
     */
    private boolean IsVisible;
    /**
     * Display mode: 0 watts, 1 cost per hour, 2 voltage, 3 current; it starts at 0.
     */
    private int valueshowed;
    /**
     * Only mandatory devices are checked. The header is shown when both the firmware and the
     * latest firmware URL are non-empty and not the literal text "null"; a failure is only logged.
     */
    public void refreshFWstatus(){
        if( device!=null && device.is_mandatory == true) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceController.getDeviceInfo(device, new DeviceController.IResposta_Device() {
                        @Override
                        public void onSuccess(Device d) {
                            if(d.fw!=null && d.fw.equals("")==false && d.fw.equals("null") == false && d.last_fw_url!=null && d.last_fw_url.equals("")==false && d.last_fw_url.equals("null") == false) {
                                Utils.Escriure("refreshFWstatus: d.fw: "+d.fw+" d.last_fw_url: "+d.last_fw_url);
                                // The view change is posted to the UI thread because it is made
                                // from a background callback, through the view, which is there
                                // even after the screen is left.
                                frame_cabecera.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        frame_cabecera.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(ResponseServices respApi) {
                            Utils.Escriure("Error.");
                        }
                    });
                }
            });
            thread.start();
        }
    }
    public boolean IsFragmentVisible(){
        return this.isVisible();
    }
    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
        // A new Timer is made on each resume because the one cancelled in onPause can no longer
        // schedule tasks.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Runs on the timer thread every three seconds, starting with no delay; each tick
                // makes a new task, so each response field starts as null.
                if(doPolling==true) new UpdateData().execute();
            }
        }, 0, 3 * 1000);
    }

    public void startPolling(){
        doPolling=true;
    }

    public void stopPolling(){
        doPolling=false;
    }

    @Override
    public void onPause() {
        // The timer is cancelled before the flag is cleared, so no new ticks arrive; a task
        // already running still checks IsVisible before it touches the views.
        timer.cancel();
        IsVisible=false;
        super.onPause();
    }

    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        /**
         * Set by the background step and read by the UI step of the same task; it stays null when
         * no request was made.
         */
        private ResponseServices response;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Group g;
            if(IsVisible) {
                // The country list is fetched first whenever it is missing or empty.
                if(SingletonMirubee.getInstance().getCountryList()==null || SingletonMirubee.getInstance().getCountryList().size()==0) {
                    UserController.getCountries();
                }
                // Group mode measures the selected group; device mode the device and channel given
                // at creation.
                g = group ? SingletonMirubee.getInstance().getGroupSelected() : null;
                if (g != null) {
                    response = GroupController.getMeasure(g);
                } else {
                    // A request is made only when the building, device and channel ids are all
                    // present; otherwise the response stays null.
                    if (device.id != null &&
                            device.building_id != null &&
                            channel.channel_id != null) {
                        response = DeviceController.getDeviceChannelMeasure(device.building_id, device.id, channel.channel_id);
                    }
                }
            }else{
                response=null;
            }


            return null;

        }

        @Override
        protected void onPostExecute(Void result){

            super.onPostExecute(result);
            if(IsVisible && response != null) {
                if(response.responseOK()) {

                    if(response.getResponseMessage()!=null){
                        LastMeasure lm = new LastMeasure();
                        lm.setLastMeasureJSON(response.getResponseMessage());
                        _lastMeasure = lm;
                        // The power is signed by the measure's direction; the -999 marker is
                        // checked on this product.
                        float value = _lastMeasure.power * _lastMeasure.direction;
                        // The gauge is redrawn on the first reading or when the value changes,
                        // while the line chart gets every value.
                        if (vAnterior == null) {
                            // A -999 reading is drawn as 0. The second argument comes from the
                            // measure's direction in group mode and from the channel in device
                            // mode.
                            drawable_RealTime.setValor(value == -999 ? 0 : value, group ? _lastMeasure.direction == -1 : channel.direction);
                            drawable_RealTime.invalidate();
                        } else if (vAnterior != value) {
                            drawable_RealTime.setValor(value == -999 ? 0 : value, group ? _lastMeasure.direction == -1 : channel.direction);
                            drawable_RealTime.invalidate();
                        }
                        drawable_RealTimeLine.setValor(value);
                        vAnterior = value;
                        _currentWatts = value;
                        // A measure shows the info line again after a failed poll hid it.
                        equivaldria_info.setVisibility(View.VISIBLE);
                        // The disconnected marker shows the hard message; any other value brings
                        // the readings back and refreshes the text for the current mode.
                        if(_currentWatts==-999){
                            medidor_desconectado(true);
                        }else{
                            power_info.setVisibility(View.VISIBLE);
                            watts.setVisibility(View.VISIBLE);
                            drawable_RealTimeLine.setVisibility(View.VISIBLE);
                            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_good);
                            equivaldria_info.setGravity(Gravity.CENTER);
                            refreshScreenForNotPotentialScreen();
                        }
                    }else{
                        // A successful reply with no message body is treated as a soft disconnect,
                        // so the readings and the info line are hidden.
                        medidor_desconectado(false);
                    }

                }else {
                    medidor_desconectado(false);
                }
            }

            // A visible screen with no response, for example because ids were missing, is also
            // treated as a soft disconnect.
            if(IsVisible && this.response == null) medidor_desconectado(false);

        }
    }
}
