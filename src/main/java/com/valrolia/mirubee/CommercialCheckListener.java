/*
 * Toggles the commercial-consent flag kept on a CrearUsuario fragment each time its checkbox image
 * is tapped, and swaps the image to match.
 */
package com.valrolia.mirubee;

import android.view.View;
import android.widget.ImageView;

class CommercialCheckListener implements View.OnClickListener{
    final CrearUsuario crearUsuario;
    final ImageView checkbox;

    CommercialCheckListener(CrearUsuario u, ImageView checkbox){
        this.crearUsuario = u;
        this.checkbox = checkbox;
    }


    @Override
    public void onClick(View view) {
        // Flips 0 to 1, and turns any other value, including 1, into 0, so the field holds only 0
        // or 1 after a tap.
        crearUsuario.commercial_check_acceptades = crearUsuario.commercial_check_acceptades==0?1:0;
        if(crearUsuario.commercial_check_acceptades==1)
            checkbox.setImageDrawable(Utils.MyGetDrawable(crearUsuario.context, R.drawable.check_on));
        else
            checkbox.setImageDrawable(Utils.MyGetDrawable(crearUsuario.context, R.drawable.check_off));
    }
}
