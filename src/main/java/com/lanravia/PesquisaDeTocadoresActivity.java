/*
 * Opens with an empty adapter, asks the server for pesquisarTocadores, and when the JSON array
 * arrives puts it in the adapter and hides the progress bar on the UI thread. A tap copies the
 * tapped player's JSON fields into extras for PedidosActivity. The menu shows the LanraVia account
 * item only when a login is saved in LanraViaPref, and the Facebook item only when a Facebook
 * session is open.
 */
package com.lanravia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sromku.simple.fb.SimpleFacebook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The players the server holds. A tap opens the player's requests; the menu creates a player and
 * opens the account screens.
 */
public class PesquisaDeTocadoresActivity extends ActionBarActivity {

	private TocadoresListViewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pesquisa_de_tocadores);

		// An empty array keeps the ListView valid until the reply replaces it.
		adapter = new TocadoresListViewAdapter(this, new JSONArray());
		ListView listView = (ListView) findViewById(R.id.lista_de_tocadores);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The cast relies on the adapter holding the JSONObjects of the reply array.
				JSONObject tocador = (JSONObject) adapter.getItem(position);
				Intent in = new Intent(PesquisaDeTocadoresActivity.this, PedidosActivity.class);
				// getString and getBoolean throw on a missing key, so the extras after that key
				// are skipped while the screen still opens; the two song-list fields use optString
				// with null, so a player without a list is expected.
				try {
					in.putExtra("idTocador", tocador.getString("id"));
					in.putExtra("isBanda", tocador.getBoolean("isBanda"));
					in.putExtra("usuarioEhAdministrador", tocador.getBoolean("usuarioEhAdministrador"));
					in.putExtra("nome", tocador.getString("nome"));
					in.putExtra("distanciaDeRestricaoDePedidos", tocador.getString("distanciaDeRestricaoDePedidos"));
					in.putExtra("localizacaoThumbnail", tocador.getString("localizacaoThumbnail"));
					in.putExtra("idListaDeMusicas", tocador.optString("idListaDeMusicas", null));
					in.putExtra("nomeListaDeMusicas", tocador.optString("nomeListaDeMusicas", null));
				} catch (Exception e) {
					e.printStackTrace();
				}
				startActivity(in);
			}
		});

		// The reply arrives on the request thread, hence runOnUiThread before the views are
		// touched.
		Servidor.executar("pesquisarTocadores", this, getApplicationContext(), new RespostaDeServidorParaTexto(this) {
			@Override
			public void sucesso(final JSONArray retorno) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The adapter takes the whole array; notifyDataSetChanged makes the list
						// redraw with it.
						adapter.setItens(retorno);
						adapter.notifyDataSetChanged();
						findViewById(R.id.progressbarPesquisaDeTocadores).setVisibility(View.GONE);
					}
				});
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pesquisa_de_tocadores, menu);
		// The same "login" key the sign-in flow saves; null means there is no LanraVia account to
		// show.
		menu.findItem(R.id.action_conta_lanravia).setVisible(getApplicationContext()
				.getSharedPreferences("LanraViaPref", MODE_PRIVATE).getString("login", null) != null);
		menu.findItem(R.id.action_conta_facebook).setVisible(SimpleFacebook.getInstance(this).isLogin());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_novo_tocador:
			startActivity(new Intent(this, NovoTocadorActivity.class));
			return true;
		case R.id.action_conta_lanravia:
			startActivity(new Intent(this, ContaLanraViaActivity.class));
			return true;
		case R.id.action_conta_facebook:
			startActivity(new Intent(this, ContaFacebookActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
