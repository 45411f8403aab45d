/*
 * A screen in the installation flow. When its view is created it sends a "Configuración OK"
 * tracking event through the application object, inflates its layout and looks up the button for
 * completing the registration form. Instances are built through newInstance, which stores the
 * position in the arguments bundle.
 */
package com.valrolia.mirubee_b;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

public class Instalacion4Recibe extends  MainFragment{

    private Button button_completar_formulario_registro;


    //Create a new instance of Instalacion4Recibe, providing "position" as an argument
    public static Instalacion4Recibe newInstance(int posicion) {
        Instalacion4Recibe f = new Instalacion4Recibe();
        Bundle args = new Bundle();
        // The position goes into the arguments under "posicion_fragmento" because the system
        // restores arguments when it recreates a fragment, while constructor parameters are not
        // restored.
        args.putInt("posicion_fragmento", posicion);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Configuración OK");

        // Passing false leaves the container unchanged; the fragment machinery attaches the
        // returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_instalacion4_recibe, container, false);

        button_completar_formulario_registro = (Button) rootView.findViewById(R.id.button_completar_formulario_registro);
        button_completar_formulario_registro.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

            }

        });


        return rootView;
    }



}
