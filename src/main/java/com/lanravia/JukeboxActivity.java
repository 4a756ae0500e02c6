/*
 * Jukebox form of TocadorActivity. It supplies its layout, title, the action name for saving the
 * avatar and its song-list search screen. It also adds a toggle for playing at random when there
 * are no requests. The toggle's state is kept in the "LanraViaPref" preferences under
 * "tocarAleatorioCasoSemPedidos". It is loaded in onCreate and written in salvarTocador before the
 * base save runs.
 */
package com.lanravia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ToggleButton;

public class JukeboxActivity extends TocadorActivity {
	private ToggleButton tocarMesmoSemPedidos;
    private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		tocarMesmoSemPedidos = ((ToggleButton)findViewById(R.id.tocarMesmoSemPredidos));

        pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
        
        // Defaults to false when the preference has never been saved.
        tocarMesmoSemPedidos.setChecked(pref.getBoolean("tocarAleatorioCasoSemPedidos", false));
	}

    public int getContentView() {
    	return R.layout.activity_jukebox;
    }
	
    public String obterTitulo() {
    	return "Jukebox";
    }
    
    public String obterNomeDaAcaoParaSalvarImagem() {
    	return "alterarAvatar";
    }
    
    public Class obterPesquisaDeListaDeMusicas() {
    	return PesquisaDeListasDeMusicasParaJukeboxActivity.class;
    }
    
    public ActionBarActivity obterActivity() {
    	return this;
    }
    
	/**
	 * commit writes the preference synchronously, before the base save starts.
	 */
	public void salvarTocador() {
        SharedPreferences.Editor editor = pref.edit();

		try {
			boolean jukeboxTocarAleatorio = ((ToggleButton)findViewById(R.id.tocarMesmoSemPredidos)).isChecked();
			editor.putBoolean("tocarAleatorioCasoSemPedidos", jukeboxTocarAleatorio);
			// Commit the edits!
			editor.commit();
		} catch(Exception e) {
			e.printStackTrace();
		}
				
    	// The base save runs even if storing the preference failed.
    	super.salvarTocador();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Clear-top plus single-top return to the existing parent instance rather than opening a
	    // new one.
	    case android.R.id.home:
	        // This is called when the Home (Up) button is pressed
	        // in the action bar.
	        Intent parentActivityIntent = NavUtils.getParentActivityIntent(this);
	        parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        NavUtils.navigateUpTo(this, parentActivityIntent);
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
