/*
 * Checks that the name isn't blank and shows a progress dialog. It then sends
 * "criarListasDeMusicas" with the player id and the name, and on success starts the screen class
 * named in the extras, passing along the player's context.
 */
package com.lanravia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Creates a named song list for the player in idTocador, then opens the list search screen that
 * opened it (pesquisaDeListas).
 */
public class NovaListaDeMusicasActivity extends ActionBarActivity {

	/**
	 * Assigned before the server call and handed to RespostaDeServidorParaTexto; sucesso dismisses
	 * it.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nova_lista_de_musicas);

		Button criarNovaListaDeMusicas = (Button) findViewById(R.id.criarNovaListaDeMusicas);
		criarNovaListaDeMusicas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String nome = ((EditText) findViewById(R.id.nova_lista_de_musicas_nome)).getText().toString();
				
				// Only a blank check uses trim; the name is sent untrimmed, so " Rock " goes to
				// the server as typed.
				if ("".equals(nome.trim())) {
					AlertUtil.exibirOk(NovaListaDeMusicasActivity.this, "Favor preencher campo nome.");
				} else {
					// The click handler runs on the UI thread, so this executes at once and
					// progress is set before it is passed to the response object below.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress = ProgressDialog.show(NovaListaDeMusicasActivity.this, "", "Salvando...", true);
						}
					});
					
					HashMap<String, String> parametros = new HashMap<String, String>();

					parametros.put("idTocador", NovaListaDeMusicasActivity.this.getIntent().getExtras().getString("idTocador"));
					parametros.put("nome", nome);

					Servidor.executar("criarListasDeMusicas", parametros, NovaListaDeMusicasActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(NovaListaDeMusicasActivity.this, progress) {

						@Override
						public void sucesso(JSONObject retorno) {
							Bundle extras = getIntent().getExtras();

							// The "pesquisaDeListas" extra must hold an Activity class sent as a
							// Serializable, which is cast back to Class here.
							Intent i = new Intent(NovaListaDeMusicasActivity.this, (Class<?>) extras.getSerializable("pesquisaDeListas"));

							i.putExtra("idTocador", extras.getString("idTocador"));
							i.putExtra("isBanda", extras.getBoolean("isBanda"));
							i.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
							i.putExtra("nome", extras.getString("nome"));
							i.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
							i.putExtra("localizacaoThumbnail", extras.getString("localizacaoThumbnail"));
							
							// The dialog is closed before the next screen starts so it does not
							// remain attached to this one.
							progress.dismiss();
							startActivity(i);
						}
					});
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings:
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
