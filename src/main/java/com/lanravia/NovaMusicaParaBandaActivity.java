/*
 * Form for adding a song, with a name and a composer, to a band's player, optionally inside a
 * chosen song list. Tapping the list label opens the list search screen with the player's context.
 * The list shown here comes from this screen's idListaDeMusicas and nomeListaDeMusicas extras.
 * salvar validates both fields, sends "adicionarMusica", and on success navigates up, carrying the
 * context back with a refresh flag.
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
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;

public class NovaMusicaParaBandaActivity extends ActionBarActivity {

	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nova_musica_para_banda);

		findViewById(R.id.lista).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isBanda is always set to true here rather than copied from the extras.
				Intent i = new Intent(NovaMusicaParaBandaActivity.this, PesquisaDeListasDeMusicasParaMusicaDeBandaActivity.class);

				Bundle extras = getIntent().getExtras();

				i.putExtra("idTocador", extras.getString("idTocador"));
				i.putExtra("isBanda", true);
				i.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
				i.putExtra("nome", extras.getString("nome"));
				i.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
				i.putExtra("localizacaoThumbnail", extras.getString("localizacaoThumbnail"));

				startActivity(i);
			}
		});

		Bundle extras = getIntent().getExtras();

		String nomeLista = null;

		// The label shows a list name only when a list id is present; otherwise it reads "Sem
		// Lista".
		if (extras.getString("idListaDeMusicas") != null) {
			nomeLista = extras.getString("nomeListaDeMusicas");
		} else {
			nomeLista = "Sem Lista";
		}

		((TextView) findViewById(R.id.lista)).setText(nomeLista);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of creating
			// another.
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, upIntent);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The View parameter is unused; it gives the method the public signature a layout onClick
	 * attribute needs.
	 */
	public void salvar(View v) {
		final String nome = ((EditText) findViewById(R.id.tituloNovaMusicaParaBanda)).getText().toString();

		// The name is checked before the composer, so only the first missing field is reported.
		if ("".equals(nome.trim())) {
			AlertUtil.exibirOk(NovaMusicaParaBandaActivity.this, "Favor preencher campo nome.");
		} else {
			final String compositor = ((EditText) findViewById(R.id.compositor)).getText().toString();

			if ("".equals(compositor.trim())) {
				AlertUtil.exibirOk(NovaMusicaParaBandaActivity.this, "Favor preencher campo compositor.");
			} else {
				// When salvar runs on the UI thread, this executes immediately, so progress is set
				// before being passed to the response object below.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress = ProgressDialog.show(NovaMusicaParaBandaActivity.this, "", "Salvando...", true);
					}
				});
				
				HashMap<String, String> parametros = new HashMap<String, String>();

				Bundle data = getIntent().getExtras();

				parametros.put("idTocador", data.getString("idTocador"));

				final String idListaDeMusicas = data.getString("idListaDeMusicas");
				// The list key is sent only when a list was chosen; otherwise the server receives
				// no list id.
				if (idListaDeMusicas != null) {
					parametros.put("idListaDeMusicas", idListaDeMusicas);
				}

				parametros.put("nome", nome);
				// The composer field is sent under the key "artista".
				parametros.put("artista", compositor);

				Servidor.executar("adicionarMusica", parametros, NovaMusicaParaBandaActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(NovaMusicaParaBandaActivity.this, progress) {

					@Override
					public void sucesso(final JSONObject retorno) {
						Intent upIntent = NavUtils.getParentActivityIntent(NovaMusicaParaBandaActivity.this);

						Bundle extras = getIntent().getExtras();

						upIntent.putExtra("idTocador", extras.getString("idTocador"));
						upIntent.putExtra("isBanda", extras.getBoolean("isBanda"));
						upIntent.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));
						upIntent.putExtra("nome", extras.getString("nome"));
						upIntent.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
						upIntent.putExtra("localizacaoThumbnail", extras.getString("localizacaoThumbnail"));

						// Without a list, both list keys are removed so the parent intent carries
						// no list.
						if (idListaDeMusicas != null) {
							upIntent.putExtra("idListaDeMusicas", idListaDeMusicas);
							upIntent.putExtra("nomeListaDeMusicas", extras.getString("nomeListaDeMusicas"));
						} else {
							upIntent.removeExtra("idListaDeMusicas");
							upIntent.removeExtra("nomeListaDeMusicas");
						}

						// Set so the parent screen can refresh its search when the user returns.
						upIntent.putExtra("atualizarPesquisaDeTocadoresAoVoltar", true);

						// The dialog is closed before leaving so it does not outlive this screen.
						progress.dismiss();
						NavUtils.navigateUpTo(NovaMusicaParaBandaActivity.this, upIntent);
					}
				});
			}
		}
	}
}
