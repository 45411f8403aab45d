/*
 * Shows a web page under a title inside a fragment. newInstance puts the url and title into the
 * arguments bundle, and onCreate reads them back into fields. onCreateView inflates the layout,
 * gives the main container a fresh id and writes the title. It then starts the loading indicator,
 * keeps the WebView hidden and loads the url. A WebViewClient closes the indicator and reveals the
 * page once loading finishes.
 */
package com.valrolia.mirubee;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Fragment_Web_View extends NewMainFragment
{

	private WebView web_view;
	private String url;
	private String titol;

	/**
	 * The url and title travel in the arguments bundle, so onCreate reads them back from there
	 * rather than from constructor state.
	 */
	public static Fragment_Web_View newInstance(String url, String titol)
	{
		Fragment_Web_View instance = new Fragment_Web_View();
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("titol", titol);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			url = getArguments().getString("url");
			titol = getArguments().getString("titol");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.layout_web_view, container, false);
		final LinearLayout container_principal =  (LinearLayout)rootView.findViewById(R.id.container_principal);


		// Utils.getNextIdVista supplies a new id, kept in the inherited iContainerPrincipalID, so
		// each instance's container gets its own id instead of the one fixed in the layout.
		iContainerPrincipalID=Utils.getNextIdVista();
		container_principal.setId(iContainerPrincipalID);


		final TextView txtTitol=(TextView)rootView.findViewById(R.id.tittle);

		txtTitol.setText(titol);

		openLoading();
		web_view=(WebView)rootView.findViewById(R.id.web_view);
		web_view.setVisibility(View.GONE);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.loadUrl(url);
		web_view.getSettings().setBuiltInZoomControls(true);
		web_view.getSettings().setDisplayZoomControls(false);
		// Pinch zoom is enabled while the on-screen zoom buttons are hidden; the smallest initial
		// scale, combined with overview mode and a wide viewport, starts the page zoomed out.
		web_view.setInitialScale(1);
		web_view.getSettings().setLoadWithOverviewMode(true);
		web_view.getSettings().setUseWideViewPort(true);

		//Para mostrar el indicador de loading hasta que se carga la página
		web_view.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// The reveal happens only while IsVisible holds; otherwise the indicator is left
				// open and the WebView stays hidden.
				if(IsVisible)
				{
					closeLoading();
					web_view.setVisibility(View.VISIBLE);
				}
			}
		});

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Utils.Escriure("setListViewHeight on createView");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
