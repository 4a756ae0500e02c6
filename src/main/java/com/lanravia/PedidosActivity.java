/*
 * Shows a player's song request lists in one sectioned list and, when this device runs the user's
 * own jukebox, controls its playback from the action bar. The lists load in a fixed chain: the
 * song playing now, then the requested songs, then the last played songs. Each server reply
 * updates its section adapter on the UI thread and then starts the next request. The last step
 * hides the spinner. The launching intent's extras (player id, band flag, admin flag and settings)
 * are read throughout and passed on to every screen opened from here. The saved `menu` is shared
 * by the onCreateOptionsMenu setup and by the jukebox callbacks that swap the play, pause and wait
 * items.
 */
package com.lanravia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one section adapter per list and pushes updates into them; the combined adapter is
 * notified after each so the ListView redraws.
 */
public class PedidosActivity extends ActionBarActivity {
	
	/**
	 * Combines the sections in order: requested, now playing (non-band only), played.
	 */
	private SeparatedListAdapter adapter;
	/**
	 * A MusicasPedidasParaBandaAdapter when an administrator views a band, otherwise a plain
	 * JSONArrayAdapter.
	 */
	private JSONArrayAdapter pedidasAdapter;
	/**
	 * Created only when the player is not a band; the "Na Vez" section does not exist for bands.
	 */
	private JSONArrayAdapter naVezAdapter;
	private JSONArrayAdapter tocadasAdapter;
	/**
	 * Stays null until onCreateOptionsMenu runs, so code that runs earlier must check it before
	 * touching items.
	 */
	private Menu menu;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_pedidos);
		//força o botao menu a aparecer no android new version
		try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection clears ViewConfiguration's private sHasPermanentMenuKey so the overflow
            // menu appears; any exception is swallowed and the default behaviour remains.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }catch (Exception e){
        }		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		adapter = new SeparatedListAdapter(this);

		// Final so the click listener and the jukebox callbacks can read the same extras after
		// onCreate returns.
		final Bundle bundle = this.getIntent().getExtras();
		
		// A band administrator gets rows with a button to mark a song as played; everyone else
		// gets read-only rows.
		if (bundle.getBoolean("usuarioEhAdministrador") && bundle.getBoolean("isBanda")){
			pedidasAdapter = new MusicasPedidasParaBandaAdapter(this,
					"nome", 
					"labelPediram", 
					new AcaoMusicaTocada() {
						@Override
						public void acao(JSONObject item, Button botaoMusicaTocada) {
							// The spinner shown here is hidden again at the end of the reload that
							// popularPedidos starts on success.
							exibirProgress(true);
							
							HashMap<String, String> parametros = new HashMap<String, String>();
							try {
								// If the item has no "id", the exception is ignored and the
								// request goes out without idMusica.
								parametros.put("idMusica", item.getString("id"));
							} catch (Exception e) {
							}
							
							Servidor.executar("notificarQuePedidosForamAtendidos", parametros, PedidosActivity.this, getApplicationContext()
								, new RespostaDeServidorParaTexto(PedidosActivity.this) {
									@Override
									public void sucesso() {
										popularPedidos();
									}
								});
						}
					});
		} else {
			pedidasAdapter = new JSONArrayAdapter(this,
					"nome", 
					"labelPediram", 
					"Nenhuma Música");
		}
		
		// The played section is built for every player type, bands included.
		tocadasAdapter = new JSONArrayAdapter(this,
				"nome", 
				"labelPediram", 
				"Nenhuma Música");

		adapter.addSection("Músicas Pedidas", pedidasAdapter);
		// Sections are added in display order, so "Na Vez" falls between requested and played only
		// for jukeboxes.
		if (!bundle.getBoolean("isBanda")){
			naVezAdapter = new JSONArrayAdapter(this,
					"nome", 
					"labelPediram", 
					"Nenhuma Música");
			adapter.addSection("Na Vez", naVezAdapter);
		}
		adapter.addSection("Músicas Tocadas", tocadasAdapter);
		
		ListView listView = (ListView) findViewById(R.id.lista_de_pedidos);
		listView.setAdapter(adapter);
		
		// listener para passar musica ao clicar
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				ListView listView = (ListView)PedidosActivity.this.findViewById(R.id.lista_de_pedidos);
				// The position indexes the combined adapter; items that come back null open
				// nothing.
				Object item = listView.getAdapter().getItem(position);
				if (item != null) {
					// Non-null items are taken to be the JSONObject rows the section adapters were
					// filled with.
					JSONObject json = (JSONObject) item;
					
					Intent in = new Intent(PedidosActivity.this, MusicaActivity.class);//cria e starta a janela em si 
					try {
						in.putExtra("idMusica", json.getString("id"));
						in.putExtra("nomeMusica", json.getString("nome"));
						in.putExtra("nomeCompositor", json.getString("compositor"));
						
						// The player's extras are copied over so the song screen knows the player
						// and the caller's rights.
						in.putExtra("idTocador", bundle.getString("idTocador"));
						in.putExtra("isBanda", bundle.getBoolean("isBanda"));
						in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					startActivity(in);
				}
			}
		});
		
		// The playback routine is set up only when this player is the jukebox that this device
		// holds for the logged-in user. Its callbacks switch the play, pause and wait menu items
		// and reload lists as songs change.
		if (this.jukeboxPertenceAoUsuarioLogado()) {
			RotinaDeExecucaoDeMusicasParaJukebox.configurar(
					bundle.getString("idTocador")
					, this
					, new AcoesRotinaDeExecucaoDeMusicasParaJukebox() {
						@Override public void aoTentarObterMusicaNaVez() { exibirAguarde(); }
						@Override public void aoNaoConseguirTocarMusicaNaVez() { exibirBotaoPlay(); }
						// A song starting to play changes what is playing now, so the chain is
						// reloaded from its first step.
						@Override public void aoComecarATocarMusicaNaVez() { 
							exibirBotaoPausa(); 
							popularNaVez();
						}
						@Override public void aoTerminarDeTocarMusicaAleatoria() { 
							popularNaVez();
						}
						@Override public void aoTentarNotificarQuePedidosForamAtendidos() { exibirAguarde(); }
						// When a requested song ends, the wait item is shown and the full chain
						// reloads, updating requested and played together.
						@Override public void aoTerminarDeTocarMusicaNaVez() { 
							exibirAguarde(); 
							popularPedidos();
						}
						@Override
						public void aoConseguirParar() { exibirBotaoPlay(); }
						});
		}
		
		// First load; the same entry point serves the refresh menu item and the server callbacks.
		popularPedidos();
	}	
	
	/**
	 * Posts to the UI thread because server callbacks call this. It shows the spinner and hides
	 * the refresh item, or the reverse. The null check covers the first call from onCreate, which
	 * can come before the menu exists.
	 */
	private void exibirProgress(final boolean exibir){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PedidosActivity.this.setSupportProgressBarIndeterminateVisibility(exibir);
				if (menu != null)
					menu.findItem(R.id.action_atualizar_pedidos).setVisible(!exibir);
			}
		});
	}
	
	/**
	 * Play, pause and wait are mutually exclusive: each of these three helpers shows one of them
	 * and hides the other two.
	 */
	private void exibirBotaoPlay(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				menu.findItem(R.id.action_aguarde).setVisible(false);
				menu.findItem(R.id.action_pausar).setVisible(false);
				menu.findItem(R.id.action_tocar).setVisible(true);
			}
			
		});
	}
	
	private void exibirBotaoPausa(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				menu.findItem(R.id.action_aguarde).setVisible(false);
				menu.findItem(R.id.action_tocar).setVisible(false);
				menu.findItem(R.id.action_pausar).setVisible(true);
			}
		});
	}
	
	private void exibirAguarde(){
		runOnUiThread(new Runnable() { public void run() { 
				menu.findItem(R.id.action_pausar).setVisible(false);
				menu.findItem(R.id.action_tocar).setVisible(false);
				menu.findItem(R.id.action_aguarde).setVisible(true);
		}});	
	}
	
	/**
	 * Second step of the chain: fetches the requested songs for idTocador, and on either callback
	 * moves on to the played list.
	 */
	private void popularListaDePedidas() {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("idTocador", this.getIntent().getExtras().getString("idTocador"));
		Servidor.executar("obterMusicasPedidas", parametros, PedidosActivity.this, getApplicationContext()
				, new RespostaDeServidorParaTexto(PedidosActivity.this) {
					@Override
					public void sucesso(final JSONArray retorno) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						        // The adapter is replaced and notified on the UI thread before the
						        // next request starts, so sections fill one after another.
						        pedidasAdapter.setItens(retorno);
								pedidasAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								popularListaDeAtendidas();
							}
						});
					}
					@Override
					public void sucesso() {
						// The argument-less callback still moves on to the next step, so the chain
						// reaches its final step and the spinner gets hidden.
						popularListaDeAtendidas();
					}
				});	
	}

		
	/**
	 * First step for jukeboxes: fetches the single song playing now, then moves on to the
	 * requested list.
	 */
	private void popularNaVez() {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("idTocador", this.getIntent().getExtras().getString("idTocador"));
		Servidor.executar("obterMusicaDaVez", parametros, PedidosActivity.this, getApplicationContext()
				, new RespostaDeServidorParaTexto(PedidosActivity.this) {
					@Override
					public void sucesso(final JSONObject retorno) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The section adapter takes an array, so the one returned object
								// is wrapped into a one-element JSONArray.
								JSONArray array = new JSONArray();
								array.put(retorno);
								
						        naVezAdapter.setItens(array);
								naVezAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								popularListaDePedidas();
							}
						});
					}
					@Override
					public void sucesso() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						        // On the argument-less reply the section is set to an empty array,
						        // clearing any song shown before.
						        naVezAdapter.setItens(new JSONArray());
								naVezAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								popularListaDePedidas();
							}
						});
					}
				});	
	}
	
	/**
	 * Final step: fetches the songs already played and ends the loading state.
	 */
	private void popularListaDeAtendidas() {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("idTocador", this.getIntent().getExtras().getString("idTocador"));
		// Asks the server for 10 records, sent as a string because every parameter value is a
		// String.
		parametros.put("quantRegistros","10");
		
		Servidor.executar("obterMusicasAtendidas", parametros, PedidosActivity.this, getApplicationContext()
				, new RespostaDeServidorParaTexto(PedidosActivity.this) {
					@Override
					public void sucesso(final JSONArray retorno) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
						        tocadasAdapter.setItens(retorno);
						        tocadasAdapter.notifyDataSetChanged();
								adapter.notifyDataSetChanged();
								// This is the last step of the chain, where the spinner is hidden
								// and the refresh item shown again.
								exibirProgress(false);
							}
						});
					}
					@Override
					public void sucesso() {
						// Ends the loading state even when no list arrives, so the spinner does
						// not stay on.
						exibirProgress(false);
					}
				});
	}	
	
	/**
	 * Bands skip the now-playing step since they have no such section; for example, isBanda=true
	 * runs only the requested and played steps.
	 */
	private void popularPedidos(){
		exibirProgress(true);
		if (!this.getIntent().getExtras().getBoolean("isBanda")) {
			popularNaVez();
		} else {
			popularListaDePedidas(); 
		}
	}	
	
	private boolean usuarioPodeAdministrar(){
		return getIntent().getExtras().getBoolean("usuarioEhAdministrador");
	}
	
	/**
	 * True only for an administrator whose stored jukebox id, kept per user in "LanraViaPref",
	 * equals this screen's idTocador.
	 */
	private boolean jukeboxPertenceAoUsuarioLogado(){
		boolean usuarioPodeAdministrar = usuarioPodeAdministrar();
		if (usuarioPodeAdministrar) {
			SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
			String idUsuario = pref.getString("usuario_id", null);
			// If no user id is stored, the key becomes "idJukebox_null". The check asks whether
			// the jukebox id stored under the key is this player's.
			String idJukeboxLocal = pref.getString("idJukebox_" + idUsuario, null);
			return getIntent().getExtras().getString("idTocador").equals(idJukeboxLocal);
		} else {
			return false;
		}
	}	


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every state-dependent item starts hidden; the lines below show the ones that apply.
		getMenuInflater().inflate(R.menu.pedidos, menu);
		this.menu = menu;
		
		menu.findItem(R.id.action_atualizar_pedidos).setVisible(false);
		menu.findItem(R.id.action_aguarde).setVisible(false);
		menu.findItem(R.id.action_pausar).setVisible(false);
		menu.findItem(R.id.action_tocar).setVisible(false);

		if (jukeboxPertenceAoUsuarioLogado()) {
			// Restores the control that matches the routine's last state, so a recreated screen
			// shows play, pause or wait correctly; a paused routine shows play, the same as a
			// stopped one.
			switch (RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado()) {
			case PARADO: exibirBotaoPlay(); break;	
			case AGUARDANDO_SERVIDOR: exibirAguarde(); break;	
			case TOCANDO: exibirBotaoPausa(); break;	
			case EM_PAUSA: exibirBotaoPlay(); break;
			}				
			
			// For the jukebox owner the songs item is promoted to the bar, with its text when
			// there is room.
			menu.findItem(R.id.action_musicas).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		boolean usuarioPodeAdministrar = usuarioPodeAdministrar();
		
		// Settings, player songs and location are for administrators only.
		menu.findItem(R.id.action_configuracoes).setVisible(usuarioPodeAdministrar);
		menu.findItem(R.id.action_musicas_do_tocador).setVisible(usuarioPodeAdministrar);
		menu.findItem(R.id.action_localizacao).setVisible(usuarioPodeAdministrar);	
		
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Bundle bundle = getIntent().getExtras();
		switch (item.getItemId()) {
		case android.R.id.home:
			// Going up while the jukebox is not stopped first stops it, and the navigation happens
			// inside the stop callback.
			UltimoEstadoJukebox ultimoEstado = RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado();
			
			//se jukebox estiver em execucao previne o usuário e tenta desativá-la
			if (ultimoEstado != UltimoEstadoJukebox.PARADO) { 
				// An indeterminate dialog that cannot be cancelled blocks the screen until the
				// stop callback dismisses it.
				final ProgressDialog progress = ProgressDialog.show(this, "", "Finalizando Jukebox...", true);
				RotinaDeExecucaoDeMusicasParaJukebox.parar(new AcaoDeParadaDeJukebox() {public void acao() { 
					progress.dismiss();
					encaminharParaTelaAnterior(bundle);
				}});
			//senão apenas encaminha para a tela anterior
			} else {
				encaminharParaTelaAnterior(bundle);
			}
			return true;
		case R.id.action_atualizar_pedidos:
			// Refresh reruns the whole chain; its item stays hidden until the current load ends.
			popularPedidos();
			return true;
		case R.id.action_musicas: {
			Intent in = new Intent(PedidosActivity.this, PesquisaDeMusicasParaPedirActivity.class);
			in.putExtra("idTocador", bundle.getString("idTocador"));
			in.putExtra("isBanda", bundle.getBoolean("isBanda"));
			in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
			
			startActivity(in);
			return true;
		}
		case R.id.action_tocar: {
			// From pause, playback resumes and pause shows at once. Otherwise wait shows and the
			// routine's callbacks later switch to pause or play.
			if (RotinaDeExecucaoDeMusicasParaJukebox.emPausa()) {
				RotinaDeExecucaoDeMusicasParaJukebox.continuar();
				exibirBotaoPausa();
			} else {
				exibirAguarde();
				RotinaDeExecucaoDeMusicasParaJukebox.iniciar();
			}
			return true;
		}
		case R.id.action_aguarde: {
			// Tapping the wait item stops the jukebox, and the dialog stays until the stop
			// callback runs.
			final ProgressDialog progress = ProgressDialog.show(this, "", "Finalizando Jukebox...", true);
			RotinaDeExecucaoDeMusicasParaJukebox.parar(new AcaoDeParadaDeJukebox() {public void acao() { 
				progress.dismiss();
			}});
			return true;
		}
		case R.id.action_pausar: {
			// Pausing swaps to the play item right away, without waiting for a callback.
			RotinaDeExecucaoDeMusicasParaJukebox.pausa();
			exibirBotaoPlay();
			return true;
		}
		case R.id.action_configuracoes: {
			// The band flag picks the settings screen, and every stored setting extra is passed
			// along so it can show current values.
			Intent in = new Intent(this, bundle.getBoolean("isBanda") ? BandaActivity.class : JukeboxActivity.class);
			in.putExtra("idTocador", bundle.getString("idTocador"));
			in.putExtra("isBanda", bundle.getBoolean("isBanda"));
			in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
			in.putExtra("nome", bundle.getString("nome"));
			in.putExtra("distanciaDeRestricaoDePedidos", bundle.getString("distanciaDeRestricaoDePedidos"));
			in.putExtra("localizacaoThumbnail", bundle.getString("localizacaoThumbnail"));		
			in.putExtra("idListaDeMusicas", bundle.getString("idListaDeMusicas"));		
			in.putExtra("nomeListaDeMusicas", bundle.getString("nomeListaDeMusicas"));		
			
			startActivity(in);
			return true;
		}
		case R.id.action_musicas_do_tocador: {
			Intent in = new Intent(this, PesquisaDeMusicasActivity.class);
			in.putExtra("idTocador", bundle.getString("idTocador"));
			in.putExtra("isBanda", bundle.getBoolean("isBanda"));
			in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
			in.putExtra("nome", bundle.getString("nome"));
			in.putExtra("distanciaDeRestricaoDePedidos", bundle.getString("distanciaDeRestricaoDePedidos"));
			in.putExtra("localizacaoThumbnail", bundle.getString("localizacaoThumbnail"));		
			in.putExtra("idListaDeMusicas", bundle.getString("idListaDeMusicas"));		
			in.putExtra("nomeListaDeMusicas", bundle.getString("nomeListaDeMusicas"));		
			
			startActivity(in);
			return true;
		}
		case R.id.action_localizacao: {
			Intent in = new Intent(this, InformarLocalizacaoActivity.class);
			in.putExtra("idTocador", bundle.getString("idTocador"));
			in.putExtra("isBanda", bundle.getBoolean("isBanda"));
			in.putExtra("usuarioEhAdministrador", bundle.getBoolean("usuarioEhAdministrador"));
			in.putExtra("nome", bundle.getString("nome"));
			in.putExtra("distanciaDeRestricaoDePedidos", bundle.getString("distanciaDeRestricaoDePedidos"));
			in.putExtra("localizacaoThumbnail", bundle.getString("localizacaoThumbnail"));	
			in.putExtra("idListaDeMusicas", bundle.getString("idListaDeMusicas"));		
			in.putExtra("nomeListaDeMusicas", bundle.getString("nomeListaDeMusicas"));		
			
			startActivity(in);
			return true;
		}
		default: return super.onOptionsItemSelected(item);
		}
	}
	
	private void encaminharParaTelaAnterior(Bundle bundle) {
		// The parent comes from the activity's declared parent in the manifest.
		Intent intent = NavUtils.getParentActivityIntent(PedidosActivity.this);

		if (!bundle.getBoolean("atualizarPesquisaDeTocadoresAoVoltar")) {
			// CLEAR_TOP with SINGLE_TOP brings back the existing parent instance. When
			// atualizarPesquisaDeTocadoresAoVoltar is set these flags are not added, so the parent
			// can be started afresh and reload its search.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		
		NavUtils.navigateUpTo(PedidosActivity.this, intent);	
	}
}
