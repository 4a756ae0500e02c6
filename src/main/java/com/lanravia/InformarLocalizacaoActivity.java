/*
 * Lets the user attach a location to the record named by the "idTocador" extra: no location, the
 * current GPS position, or a typed address. The public salvar(View) opens a progress dialog. If
 * the current-position option is checked it asks GPSUtil for coordinates, otherwise it passes null
 * coordinates to the private salvar. The private salvar validates the choice, sends
 * "informarLocalizacao" through Servidor, and on success returns to the parent screen with the
 * received extras. The shared progress field must be dismissed by whichever path ends the save.
 */
package com.lanravia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.HashMap;

public class InformarLocalizacaoActivity extends ActionBarActivity {
	/**
	 * Created in salvar(View) before any validation, so the private salvar and the server callback
	 * can always dismiss it.
	 */
	private ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_informar_localizacao);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Clear-top plus single-top bring back the existing parent instance instead of stacking a
	    // new copy.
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
	
	/**
	 * latitude and longitude are null unless the current-position option produced them, and they
	 * are put into the map unchanged.
	 */
	private void salvar(String latitude, String longitude) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		
		// If no option is chosen, close the dialog opened by salvar(View), warn the user and send
		// nothing.
		if (
			!((RadioButton)findViewById(R.id.radio_localizacao_nao_informar)).isChecked()
			&& !((RadioButton)findViewById(R.id.radio_localizacao_posicao_atual)).isChecked()
			&& !((RadioButton)findViewById(R.id.radio_localizacao_endereco)).isChecked()
		) {
			progress.dismiss();
			AlertUtil.exibirOk(InformarLocalizacaoActivity.this, "Favor selecionar campo localização");
			return;
		}
		
		String endereco = ((EditText)findViewById(R.id.endereco)).getText().toString();
		// Only the address option needs text. For example "  " trims to "" and is rejected.
		if (
			((RadioButton)findViewById(R.id.radio_localizacao_endereco)).isChecked() &&
			(endereco == null || "".equals(endereco.trim()))
		) {
			progress.dismiss();
			AlertUtil.exibirOk(InformarLocalizacaoActivity.this, "Favor preencher campo endereço");
			return;
		}
		
		// Throws if the activity was started without extras.
		String id = getIntent().getExtras().getString("idTocador");
		parametros.put("idTocador", id);
		parametros.put("endereco", endereco);
		parametros.put("latitude", latitude);
		parametros.put("longitude", longitude);

		// The response handler gets the same progress dialog, and only the success case is
		// overridden here.
		Servidor.executar("informarLocalizacao", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this, progress){
			@Override
			public void sucesso() {
				// Create a new Intent.
		        Intent parentActivityIntent = NavUtils.getParentActivityIntent(InformarLocalizacaoActivity.this);

		        // Sends back the extras this screen received so the parent can rebuild its state,
		        // and marks the search to be refreshed on return.
		        Bundle extrasRecebidos = InformarLocalizacaoActivity.this.getIntent().getExtras();
		        parentActivityIntent.putExtra("idTocador", extrasRecebidos.getString("idTocador"));
		        parentActivityIntent.putExtra("isBanda", extrasRecebidos.getBoolean("isBanda"));
		        parentActivityIntent.putExtra("usuarioEhAdministrador", extrasRecebidos.getBoolean("usuarioEhAdministrador"));
		        parentActivityIntent.putExtra("nome", extrasRecebidos.getString("nome"));
		        parentActivityIntent.putExtra("distanciaDeRestricaoDePedidos", extrasRecebidos.getString("distanciaDeRestricaoDePedidos"));
		        parentActivityIntent.putExtra("localizacaoThumbnail", extrasRecebidos.getString("localizacaoThumbnail"));
		        parentActivityIntent.putExtra("atualizarPesquisaDeTocadoresAoVoltar", true);

				// Dismissed before navigating so the dialog is not left on a window that is going
				// away.
				progress.dismiss();
				NavUtils.navigateUpTo(InformarLocalizacaoActivity.this, parentActivityIntent);
			};
		});
	}
	
	public void salvar(View view) {
		runOnUiThread(
			new Runnable() {
				public void run() {
					// The dialog is shown before the location branch so every later path has one
					// to dismiss.
					progress = ProgressDialog.show(InformarLocalizacaoActivity.this, "", "Salvando...", true);
					
					if (((RadioButton)findViewById(R.id.radio_localizacao_posicao_atual)).isChecked()) {
						// When no location can be obtained the save is abandoned; there is no
						// fallback to the address or to null coordinates.
						if (GPSUtil.podeObterLocalizacao(InformarLocalizacaoActivity.this)) {
							GPSUtil.obterLocalizacao(InformarLocalizacaoActivity.this, new RespostaGPS(){
								@Override
								public void resposta(double latitude, double longitude) {
									// The GPS callback continues the same save, so the dialog
									// stays open until the private salvar ends it.
									salvar(String.valueOf(latitude), String.valueOf(longitude));
								}
				
							});
						} else {
							progress.dismiss();
							AlertUtil.exibirOk(InformarLocalizacaoActivity.this, "Não foi possível obter sua localização atual");
						}
					} else {
						// The address and no-location options send null coordinates.
						salvar(null, null);
					}
				}
			}
		);
	}
	
}
