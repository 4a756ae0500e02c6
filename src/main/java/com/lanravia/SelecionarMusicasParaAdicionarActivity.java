/*
 * Shows a list of songs the user can select, loaded through MusicasParaAdicionarAdapter. When the
 * "musicasSelecionadas" menu item is chosen, it forwards the selected songs and the player and
 * list extras it was started with to AdicionarMusicasParaJukeboxActivity.
 */
package com.lanravia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

public class SelecionarMusicasParaAdicionarActivity extends ActionBarActivity {
	private ListView listView;
	private ProgressBar progressBar;
	private MusicasParaAdicionarAdapter listAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selecionar_musicas_para_adicionar);

        progressBar = (ProgressBar) findViewById(R.id.progressBarSelecionarMusicasParaSelecionar);
		progressBar.setVisibility(ProgressBar.VISIBLE);
		
		listView = (ListView)findViewById(R.id.musicasSelecionarMusicasParaSelecionar);
		listAdapter = new MusicasParaAdicionarAdapter(SelecionarMusicasParaAdicionarActivity.this);
		listView.setAdapter(listAdapter);
		
		popularLista();
    }
    
	private void popularLista() {
		// The list is hidden and the progress bar shown while the adapter loads its items;
		// afterwards the two are swapped back.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 
				listView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(ProgressBar.VISIBLE);
				
				listAdapter.carregarItens();
				
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}
		});
		
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selecionar_musicas_para_adicionar, menu);
        return true;
    }

    /* (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
				// CLEAR_TOP with SINGLE_TOP returns to the existing parent instance instead of
				// stacking a new one.
				Intent upIntent = NavUtils.getParentActivityIntent(this);
				upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				NavUtils.navigateUpTo(this, upIntent);
				return true;
            case R.id.musicasSelecionadas:
	        	Intent intent = new Intent(this, AdicionarMusicasParaJukeboxActivity.class);
            	// The launching intent must carry extras, because each value is copied from them
            	// by key; a missing key simply forwards null.
            	Bundle bData = getIntent().getExtras();
            	
            	intent.putExtra("idTocador", bData.getString("idTocador"));
            	intent.putExtra("localizacaoThumbnail", bData.getString("localizacaoThumbnail"));
            	intent.putExtra("idListaDeMusicas", bData.getString("idListaDeMusicas"));
            	intent.putExtra("nomeListaDeMusicas", bData.getString("nomeListaDeMusicas"));
            	intent.putExtra("distanciaDeRestricaoDePedidos", bData.getString("distanciaDeRestricaoDePedidos"));

	        	// The selection goes inside a nested Bundle under "extraMusicasSelecionadas", so
	        	// the adapter's selected-items collection must be Serializable.
	        	Bundle bMusicasSelecionadas = new Bundle();
	        	bMusicasSelecionadas.putSerializable("musicasSelecionadas", listAdapter.getItensSelecionados());
	        	
            	intent.putExtra("extraMusicasSelecionadas", bMusicasSelecionadas);
            	
            	startActivity(intent);
            	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
