/*
 * Shows a full-screen landscape dialog that charts the selected group's data for one day, month or
 * year around a chosen date. The date arrows, the calendar picker and the three mode labels change
 * fecha or FormatFecha and then call updateViews. updateViews refreshes the header and starts an
 * UpdateData task. That task fetches the period's points in the background, sums them and rounds
 * up a chart maximum, then passes the total to FragEnergy.ConstruirDistribution and the points to
 * the chart view. IsVisible, set in onResume and cleared in onPause, gates both the fetch and the
 * drawing.
 */
package com.valrolia.mirubee;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.GroupController;
import com.valrolia.mirubee_b.FragEnergy;
import com.valrolia.model.DataPoints;
import com.valrolia.model.Distribution;
import com.valrolia.model.Energy;
import com.valrolia.model.Group;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class LineDataPoints extends DialogFragment {
	private LineDataPointsView vista;
    private TextView txt_icon_home;
    private Date fecha;
    private int datastream;
    /**
     * Period mode: "y" for year and "m" for month; the date arrows and the header treat any other
     * value as day.
     */
    private String FormatFecha = "d";
    private boolean IsVisible = false;
    /**
     * Display mode, toggled between "k" and "e" and sent to the data request as a boolean flag.
     */
    private String type = "k";
    private TextView btCosteValor;
    private View view_seperator_euro;
    private RelativeLayout rl_coste_valor;
    
    /**
     * Built by the last finished UpdateData, so ChangeModoPotenciaEuro can redraw the header in
     * the other mode at once, before the refetch completes.
     */
    private Distribution distributionGeneral;
    
	DatePickerDialog dialogData;
    TextView data_picker;
    ImageView btn_DataMenos;
    ImageView btn_DataMas;
    TextView modo_dia;
    TextView modo_mes;
    TextView modo_año;
    ImageView Calendario;
    ImageView icon_settings;
    private ImageView imageRayo;
    DeviceImage second_Channel;
    
    ProgressDialog loading;
    
    
    
    /**
     * One chart point: X is the position within the period, Y is the value, and Y_Solar is an
     * optional second value that stays null when there is none.
     */
    public class PointFloatFloat{
    	public float X;
    	public float Y;
    	public Float Y_Solar;
    	public PointFloatFloat(float X,float Y,Float solar) {
			super();
			this.X = X;
			this.Y = Y;
			this.Y_Solar = solar;
		}
    	
    }
    
    /**
     * fecha, format, datastream and type are stored straight in fields; the arguments bundle is
     * attached empty.
     */
    public static LineDataPoints newInstance(int index,Date fecha,String sFormatoFecha,int datastream, String type) 
    {
    	LineDataPoints dialog = new LineDataPoints();
    	dialog.fecha = fecha;
    	dialog.FormatFecha = sFormatoFecha;
    	dialog.datastream = datastream;
    	dialog.type = type;
    	if(sFormatoFecha == "d")
    	{
    		dialog.type = "k";
    	}
    	Bundle args = new Bundle();
        dialog.setArguments(args);
        
        return dialog;
    }
    
    
   /**
    * Sizes the dialog window to match its parent in both directions, so the chart fills the
    * screen.
    */
   @Override
   public void onStart() 
   {
		super.onStart();
		Dialog dialog = getDialog();
        if (dialog != null) 
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            
            dialog.getWindow().setLayout(width, height);
            
        }
	}
   
   
	/**
	 * Locks the host activity in landscape while the dialog lives; onDestroy and onDismiss both
	 * set portrait again, so whichever runs first restores it.
	 */
	@Override
   public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		((MirubeeApplication)getActivity().getApplication()).sendTracker("Energía gráfico horizontal");
		
		
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	@Override
    public void onDismiss(DialogInterface dialog) 
	{
        super.onDismiss(dialog);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
	
	/**
	 * The title feature is removed before the layout is inflated, because window features must be
	 * requested before the dialog's content is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
	    // Get view layout
	    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    View view = inflater.inflate(R.layout.fragment_line_data_points, container, false);

	    vista = (LineDataPointsView) view.findViewById(R.id.grafica_view);
	    txt_icon_home = (TextView) view.findViewById(R.id.txt_icon_home);
	    
	    data_picker = (TextView)view.findViewById(R.id.data_picker);
	    btn_DataMenos = (ImageView)view.findViewById(R.id.Data_Menos);
	    btn_DataMas = (ImageView)view.findViewById(R.id.Data_Mas);
	    modo_dia = (TextView)view.findViewById(R.id.modo_dia);
	    modo_mes = (TextView)view.findViewById(R.id.modo_mes);
	    modo_año = (TextView)view.findViewById(R.id.modo_año);
	    Calendario = (ImageView)view.findViewById(R.id.Calendario);
	    view_seperator_euro = view.findViewById(R.id.view_seperator_euro);
	    rl_coste_valor = (RelativeLayout)view.findViewById(R.id.rl_coste_valor);
	    btCosteValor = (TextView)view.findViewById(R.id.btn_coste_valor);
	    imageRayo = (ImageView)view.findViewById(R.id.imageRayo);
	    
	    
	    // The cost button and the lightning icon call the same toggle; only one of the two is
	    // shown at a time.
	    btCosteValor.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ChangeModoPotenciaEuro();
			}
		});
	    
	    imageRayo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ChangeModoPotenciaEuro();
			}
		});
	    
	    data_picker.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	MostrarCalendario(v);
		    }
		});
	   
	    Calendario.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	MostrarCalendario(v);
		    }
		});
	    
	   
	    // Each mode label only sets the period; updateViews then recolours the labels and reloads
	    // the data.
	    modo_dia.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	FormatFecha = "d";
		    	updateViews();
		    }
		});
	    modo_mes.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	FormatFecha = "m";
		    	updateViews();
		    }
		});
	    modo_año.setOnClickListener(new OnClickListener()
	    {
		    @Override
		    public void onClick(View v) 
		    {
		    	FormatFecha = "y";
		    	updateViews();
		    }
		});
	    
	    
    // Moves fecha back one unit of the current period, for example from 15/03 to 15/02 in month
    // mode; doInBackground later aligns the query range to the start of the period.
    btn_DataMenos.setOnClickListener(new OnClickListener()
    {
	    @Override
	    public void onClick(View v) 
	    {
	    	Calendar cal = Calendar.getInstance();
	    	cal.setTime(fecha); 
	    	if(FormatFecha.equals("y"))
	    		cal.add(Calendar.YEAR, -1);
	    	else if(FormatFecha.equals("m"))
	    		cal.add(Calendar.MONTH, -1);
	    	else
	    		cal.add(Calendar.DATE, -1);
	    	fecha = cal.getTime();
	    	updateViews();
	    }
	});
    
    
    // Mirror of the back arrow: one day, month or year forward.
    btn_DataMas.setOnClickListener(new OnClickListener()
    {
	    @Override
	    public void onClick(View v) 
	    {

	    	Calendar cal = Calendar.getInstance();
	    	cal.setTime(fecha); 
	    	if(FormatFecha.equals("y"))
	    		cal.add(Calendar.YEAR, 1);
	    	else if(FormatFecha.equals("m"))
	    		cal.add(Calendar.MONTH, 1);
	    	else
	    		cal.add(Calendar.DATE, 1);
	    	fecha = cal.getTime();
	    	updateViews();
	    }
	});

    
    // One progress dialog is shared by every UpdateData task; each task shows it if it is hidden,
    // and each finishing task dismisses it.
    loading = new ProgressDialog(getActivity());
    loading.setCancelable(true);
    loading.setIndeterminate(true);
    loading.setMessage(getResources().getString(R.string.loading));
    
    if(type =="e")
    {
		btCosteValor.setVisibility(View.GONE);
		imageRayo.setVisibility(View.VISIBLE);
	}
    else
    {
    	btCosteValor.setVisibility(View.VISIBLE);
		imageRayo.setVisibility(View.GONE);
    }
	    return view;
	}
	
	
	
	/**
	 * Flips type between "k" and "e" and swaps which toggle control is visible. It then redraws
	 * the header from the last distribution in the new mode, and updateViews fetches fresh data.
	 */
	private void ChangeModoPotenciaEuro()
	{
		if(type == "k")
		{
			type = "e";
			
			btCosteValor.setVisibility(View.GONE);
			imageRayo.setVisibility(View.VISIBLE);
		}
		else
		{
			type = "k";
			
			btCosteValor.setVisibility(View.VISIBLE);
			imageRayo.setVisibility(View.GONE);
		}
		
		
		FragEnergy.ConstruirDistribution(txt_icon_home, null, distributionGeneral,type == "e",FormatFecha == "d",null);
		updateViews();
	}
	
	float totalValue;
    /**
     * The picker is created once and reused; updateDate resyncs it to fecha on every opening,
     * since the arrows may have moved fecha in the meantime.
     */
    private void MostrarCalendario(View v)
    {
    	try
        {

			Calendar cal = Calendar.getInstance();
			cal.setTime(fecha); 
			
    		if(dialogData == null)
			{
    			dialogData = new DatePickerDialog(getActivity(),new PickDate() , cal.get(Calendar.YEAR), 
	        			cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

			}
    		
    		dialogData.updateDate(cal.get(Calendar.YEAR), 
        			cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));        
           
           dialogData.show();
            
        }
        catch(Exception ex)
        {
            
        }
    }
    
    /**
     * The picked date keeps the current time of day from the new GregorianCalendar; doInBackground
     * clears hour, minute and second before querying, so the time has no effect on the range.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener 
    {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) 
        {
           
        	view.updateDate(year, monthOfYear, dayOfMonth);
        	
        	Calendar cal = new GregorianCalendar();
        	cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        	cal.set(Calendar.MONTH, monthOfYear);
        	cal.set(Calendar.YEAR, year);
        	fecha = cal.getTime();
        	
        	dialogData.hide();
        	updateViews();
        }

        
    }
    
    
    /**
     * IsVisible must be set before updateViews, or the task it starts would skip both the fetch
     * and the drawing.
     */
    @Override
	public void onResume()
	{
		super.onResume();
		IsVisible = true;
		updateViews();
	}

    @Override
	public void onPause()
	{
		IsVisible = false;
		super.onPause();
	}
    
    /**
     * Each updateViews call runs a new instance; points and the maximum stay in the task's own
     * fields, while totalValue and distributionGeneral are written on the dialog.
     */
    private class UpdateData extends AsyncTask<Void, Integer, Void>
    {
	    ArrayList<DataPoints> points = null;
	    ArrayList<DataPoints> points_solar = null;
	    String sFecha;
	    Energy oEnergy;
	    /**
	     * When no data comes back, this stays 0 and list_points stays null, and those values are
	     * what reach the chart.
	     */
	    Float fMaxValue = 0.0f;
	    List<PointFloatFloat> list_points = null;
	    @Override
	    	protected void onPreExecute()
		    {
		    	super.onPreExecute();
		    	
		    	
		    	SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
		    	sFecha = dt.format(fecha);
		    	// Resetting the total here means a task that finds no data leaves a zero total in
		    	// the header.
		    	totalValue = 0;
		    	if(!loading.isShowing())
		    		loading.show();
		    }

	@Override
	protected Void doInBackground(Void... params)
	{
		if(IsVisible)
		{
			// The selected group's points of the whole day, month or year around fecha
			Group group = SingletonMirubee.getInstance().getGroupSelected();
			Calendar inicio = Calendar.getInstance();
			inicio.setTime(fecha);
			if(FormatFecha.equals("y"))
				inicio.set(Calendar.DAY_OF_YEAR, 1);
			else if(FormatFecha.equals("m"))
				inicio.set(Calendar.DAY_OF_MONTH, 1);
			inicio.set(Calendar.HOUR_OF_DAY, 0);
			inicio.set(Calendar.MINUTE, 0);
			inicio.set(Calendar.SECOND, 0);
			// fin is one period after inicio, minus one second. Example in month mode with fecha
			// 17/03: inicio becomes 01/03 00:00:00 and fin 31/03 23:59:59. In day mode only the
			// time is cleared, giving that day from midnight to 23:59:59.
			Calendar fin = (Calendar) inicio.clone();
			fin.add(FormatFecha.equals("y") ? Calendar.YEAR : FormatFecha.equals("m") ? Calendar.MONTH : Calendar.DATE, 1);
			fin.add(Calendar.SECOND, -1);
			// With no selected group the array is null, so no points are built.
			JSONArray array = group == null ? null : GroupController.getGraphDataByPeriod(group, false, type == "e", inicio.getTime(), fin.getTime(), null);
			if(array != null)
			{
				points = new ArrayList<DataPoints>();
				for (int nI = 0; nI < array.length(); nI++)
					points.add(new DataPoints(array.optJSONObject(nI)));
			}
			if(points != null)
	    	{
		    	list_points = new ArrayList<LineDataPoints.PointFloatFloat>();
		    	// Summed apart and then set, so that tasks of quick taps do not add into one total
		    	float total = 0;
		    	for (int nI = 0; nI < points.size(); nI++)
		    	{
		    		Float fValue = points.get(nI).getValue();
		    		total += fValue;
		    		if(fValue > fMaxValue)
		    			fMaxValue = fValue;
		    		Float fValueSolar = null;
		    		if(points_solar != null)
		    		{
		    			try
		    			{
		    				fValueSolar = points_solar.get(nI).getValue();
		    			}
		    			catch (Exception e) 
		    			{
							fValueSolar = 0.0f;
						}
		    			if(fValueSolar > fMaxValue)
			    			fMaxValue = fValueSolar;
		    		}
		    		// The X position comes from the point's datetime through Utils.getHour, getDay
		    		// or getMonth for day, month or year; any other format leaves it at 0.
		    		String sFecha = points.get(nI).getDatetime();
		    		float fPosX = 0;
		    		if(FormatFecha == "d")
		    			fPosX = Utils.getHour(sFecha);
		    		else if(FormatFecha == "m")
		    			fPosX = Utils.getDay(sFecha);
		    		else if(FormatFecha == "y")
		    			fPosX = Utils.getMonth(sFecha);
		    		PointFloatFloat PointFF = new PointFloatFloat(fPosX,fValue,fValueSolar);
		    		list_points.add(PointFF);
		    	}
		    	totalValue = total;
		    	// Day charts use CalcularMaximoLinia directly; month and year charts go through
		    	// CalcularMaximoBarra, which applies the same rounding in thousandths for small
		    	// values.
		    	if(FormatFecha == "d")
		    		fMaxValue = CalcularMaximoLinia(fMaxValue);
		    	else
		    		fMaxValue = CalcularMaximoBarra(fMaxValue);
	    	}
		}
	    	return null;
	      }//doInBackground
	      
	      @Override
	      protected void onPostExecute(Void v) 
	      {
	    	  super.onPostExecute(v);
	    	  
	    	  
	    	  // The loading dialog is closed even when the dialog is no longer visible, so a
	    	  // paused dialog is not left with a spinner.
	    	  if(loading!=null && loading.isShowing())
	    		  loading.dismiss();
	    	  if(IsVisible)
	    	  {
	    		  // The same total serves as both energy and cost; the two boolean arguments tell
	    		  // ConstruirDistribution whether type is "e" and whether the period is a day.
	    		  distributionGeneral = new Distribution();
	    		  distributionGeneral.setEnergy(totalValue);
	    		  distributionGeneral.setCost(totalValue);
	    		  FragEnergy.ConstruirDistribution(txt_icon_home, null, distributionGeneral,type == "e",FormatFecha == "d",null);
	    		  // Hands the chart the mode, period, points and rounded maximum, with the colour
	    		  // as a hex string, and then forces a redraw.
	    		  vista.setParameters(type, FormatFecha, list_points, fMaxValue, "#0ca7ea");
	    		  vista.invalidate();
	    	  }
	      }
    }
    //Redondea el máximo hacia arriba, con margen, hasta un múltiplo de 100
    private static Float CalcularMaximoLinia(Float value)
	{
		// Example: 1234 becomes 123.4, rounds to 123, gives 1230 + 500 = 1730, and the loop steps
		// by 5 up to 1800. The start is always a multiple of 10, so stepping by 5 always reaches a
		// multiple of 100.
		Float fTens = value/10.0f;
		int nTens =  Math.round(fTens);
		Integer maximum = nTens * 10 + 500;
		
		while(!(maximum%100 == 0))
			maximum = maximum +5;

		return maximum * 1.0f;
	}
    private static Float CalcularMaximoBarra(Float value)
	{
    	
		// Example: 2.4 becomes 2400, CalcularMaximoLinia returns 2900, and dividing back gives
		// 2.9.
		value = value*1000;
		Float Result = CalcularMaximoLinia(value);
		Result = Result/1000;
		
		return Result;
	}
    
	/**
	 * Writes to views bound in onCreateView, so it must run after them. It highlights the active
	 * mode in green, writes fecha in that period's format, hides the cost toggle row and its
	 * separator in day mode, and starts a fresh UpdateData.
	 */
	public void updateViews()
	{
		
		
		SimpleDateFormat f = null;
		if(FormatFecha == "d")
			type = "k";
		if (FormatFecha.equals("y"))
		{
			f = new SimpleDateFormat("yyyy");
			modo_dia.setTextColor(Color.parseColor("#ffffff"));
			modo_mes.setTextColor(Color.parseColor("#ffffff"));
			modo_año.setTextColor(Color.parseColor("#99DA26"));
			view_seperator_euro.setVisibility(View.VISIBLE);
			rl_coste_valor.setVisibility(View.VISIBLE);
		}
		else if (FormatFecha.equals("m"))
		{
			f = new SimpleDateFormat("MM/yyyy");
			modo_dia.setTextColor(Color.parseColor("#ffffff"));
			modo_mes.setTextColor(Color.parseColor("#99DA26"));
			modo_año.setTextColor(Color.parseColor("#ffffff"));
			view_seperator_euro.setVisibility(View.VISIBLE);
			rl_coste_valor.setVisibility(View.VISIBLE);
		}
		else
		{
			f = new SimpleDateFormat("dd/MM/yyyy");
			modo_dia.setTextColor(Color.parseColor("#99DA26"));
			modo_mes.setTextColor(Color.parseColor("#ffffff"));
			modo_año.setTextColor(Color.parseColor("#ffffff"));
			view_seperator_euro.setVisibility(View.GONE);
			rl_coste_valor.setVisibility(View.GONE);
		}
	  	data_picker.setText(f.format(fecha));
	  	new UpdateData().execute();
	}

	public void setChannelSelected(Object selected)
	{
	}
}
