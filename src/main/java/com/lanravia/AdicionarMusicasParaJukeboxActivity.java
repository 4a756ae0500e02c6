/*
 * Screen that picks a song list and a set of local song files, then registers each file's metadata
 * with the server one request at a time. onCreate reads the caller's extras to label the list and
 * song buttons, and both buttons forward those extras to the selection screens. salvar opens a
 * progress dialog and starts adicionarMusica at index 0. Each server success calls adicionarMusica
 * for the next index, so the requests run strictly in sequence. After the last one, the screen
 * navigates up to the parent with extras that ask it to refresh.
 */
package com.lanravia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AdicionarMusicasParaJukeboxActivity extends ActionBarActivity {

	/**
	 * Created by salvar and updated for each song; dismissed only after the last song succeeds.
	 */
	private ProgressDialog progress;
	/**
	 * Filled from the extraMusicasSelecionadas bundle; stays null until songs have been selected,
	 * which salvar checks.
	 */
	private ArrayList<ItemDeMusicaDeJukebox> arquivosSelecionados;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adicionar_musicas_para_jukebox);

		// Forwards this screen's player context to list selection; getExtras is used without a
		// null check, so the activity must be started with extras.
		findViewById(R.id.lista).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = getIntent().getExtras();
				Intent intent = new Intent(
						AdicionarMusicasParaJukeboxActivity.this,
						PesquisaDeListasDeMusicasParaMusicaDeJukeboxActivity.class);
				intent.putExtra("idTocador", extras.getString("idTocador"));
				intent.putExtra("isBanda", false);
				intent.putExtra("usuarioEhAdministrador",
						extras.getBoolean("usuarioEhAdministrador"));
				intent.putExtra("nome", extras.getString("nome"));
				intent.putExtra("distanciaDeRestricaoDePedidos",
						extras.getString("distanciaDeRestricaoDePedidos"));
				intent.putExtra("localizacaoThumbnail",
						extras.getString("localizacaoThumbnail"));
				startActivity(intent);
			}
		});

		// Also passes the current list id and name, so song selection knows which list was chosen.
		findViewById(R.id.musicas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle extras = getIntent().getExtras();
				Intent intent = new Intent(
						AdicionarMusicasParaJukeboxActivity.this,
						SelecionarMusicasParaAdicionarActivity.class);
				intent.putExtra("idTocador", extras.getString("idTocador"));
				intent.putExtra("idListaDeMusicas", extras.getString("idListaDeMusicas"));
				intent.putExtra("nomeListaDeMusicas", extras.getString("nomeListaDeMusicas"));
				intent.putExtra("isBanda", false);
				intent.putExtra("usuarioEhAdministrador",
						extras.getBoolean("usuarioEhAdministrador"));
				intent.putExtra("nome", extras.getString("nome"));
				intent.putExtra("distanciaDeRestricaoDePedidos",
						extras.getString("distanciaDeRestricaoDePedidos"));
				intent.putExtra("localizacaoThumbnail",
						extras.getString("localizacaoThumbnail"));
				startActivity(intent);
			}
		});

		String nomeDaListaSelecionada;
		Bundle extras = getIntent().getExtras();
		// The list name is shown only when a list id exists; with no list the label reads Sem
		// Lista.
		if (extras.getString("idListaDeMusicas") != null) {
			nomeDaListaSelecionada = extras.getString("nomeListaDeMusicas");
		} else {
			nomeDaListaSelecionada = "Sem Lista";
		}
		
		// This bundle is present only when returning from song selection; the label then shows the
		// count, e.g. 3 itens.
		extras = getIntent().getBundleExtra("extraMusicasSelecionadas");
		if(extras != null){
			arquivosSelecionados = (ArrayList<ItemDeMusicaDeJukebox>) extras.getSerializable("musicasSelecionadas");
			((TextView)this.findViewById(R.id.musicas)).setText(""+arquivosSelecionados.size()+ " itens");
		}

		((TextView)this.findViewById(R.id.lista)).setText(nomeDaListaSelecionada);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean toret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Clears the screens above the parent and reuses an existing parent instance instead
			// of stacking a new one.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, upIntent);
			toret = true;
			break;
        default:
		    toret = super.onOptionsItemSelected(item);
		    break;
        }
        return toret;
	}
	
	/**
	 * Sends one add request for the song at posicao and makes the next call from its success
	 * callback, so at most one request is in flight. For 3 songs the calls run for index 0, 1 and
	 * 2, then navigate up. No further song is sent unless sucesso runs.
	 */
	public void adicionarMusica(final int posicao) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread because this method is also called from the server
				// callback; the position is shown one-based, so posicao 0 of 3 reads Adicionando 1
				// de 3.
				progress.setMessage("Adicionando " + (posicao + 1) + " de " + arquivosSelecionados.size() + "\n\nSomente informações estão sendo adicionadas e não a música em si");
			}
		});
		
		ItemDeMusicaDeJukebox item = arquivosSelecionados.get(posicao);
		// A null or empty name or artist falls back to the file path in arquivo.
		String nome = (item.nome == null || "".equals(item.nome)) ? item.arquivo : item.nome;
		String artista = (item.artista == null || "".equals(item.artista)) ? item.arquivo : item.artista;

		HashMap<String, String> parametros = new HashMap<String, String>();
		Bundle extras = getIntent().getExtras();
		parametros.put("idTocador", extras.getString("idTocador"));
		final String idListaDeMusicas = extras.getString("idListaDeMusicas");
		// The list id is optional; without it the song is sent with no list id.
		if(idListaDeMusicas != null){
			parametros.put("idListaDeMusicas", idListaDeMusicas);
		}
		parametros.put("nome", nome);
		parametros.put("artista", artista);
		parametros.put("localizacaoDoArquivo", item.arquivo);
		Servidor.executar("adicionarMusica", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this, progress){
			@Override
			public void sucesso(JSONObject retorno) {
				// More songs remain while posicao is below the last index; with size 3, positions
				// 0 and 1 continue the chain and 2 finishes it.
				if(posicao < arquivosSelecionados.size() - 1){
					adicionarMusica(posicao + 1);
				}else{
					AdicionarMusicasParaJukeboxActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setMessage("Aguarde...");
						}
					});
					// navigateUpTo hands this intent to the parent, so the player context is
					// copied into it again.
					Intent upIntent = NavUtils.getParentActivityIntent(AdicionarMusicasParaJukeboxActivity.this);
					Bundle extras = AdicionarMusicasParaJukeboxActivity.this.getIntent().getExtras();
					upIntent.putExtra("idTocador", extras.getString("idTocador"));
					upIntent.putExtra("isBanda", false);
					// Always set to true here, whatever the incoming value was.
					upIntent.putExtra("usuarioEhAdministrador", true);
					upIntent.putExtra("nome", extras.getString("nome"));
					upIntent.putExtra("distanciaDeRestricaoDePedidos", extras.getString("distanciaDeRestricaoDePedidos"));
					upIntent.putExtra("localizacaoThumbnail", extras.getString("localizacaoThumbnail"));
					if(idListaDeMusicas != null){
						upIntent.putExtra("idListaDeMusicas", idListaDeMusicas);
						upIntent.putExtra("nomeListaDeMusicas", extras.getString("nomeListaDeMusicas"));
					}else{
						// Drops the list keys when no list was chosen.
						upIntent.removeExtra("idListaDeMusicas");
						upIntent.removeExtra("nomeListaDeMusicas");
					}
					// Tells the parent to refresh its player search on return.
					upIntent.putExtra("atualizarPesquisaDeTocadoresAoVoltar", true);
					progress.dismiss();
					NavUtils.navigateUpTo(AdicionarMusicasParaJukeboxActivity.this, upIntent);
				}
			}
		});
	}

	/**
	 * Refuses to start without selected songs; otherwise it shows the dialog with a count of 0 and
	 * starts the chain.
	 */
	public void salvar(View v) {
		if (arquivosSelecionados == null || arquivosSelecionados.isEmpty()) {
			AlertUtil.exibirOk(this, "Favor selecionar as músicas.");
			return;
		}
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress = ProgressDialog.show(AdicionarMusicasParaJukeboxActivity.this, "", "Adicionando 0 de " + arquivosSelecionados.size(), true);
			}
		});
		// Starts the sequential chain at the first song.
		adicionarMusica(0);
	}
}
