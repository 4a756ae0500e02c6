/*
 * Exercises the requests screen and the jukebox playback against the running test server. Each
 * test creates a player and its songs through direct server actions, opens PedidosActivity with
 * the extras of that player's search entry, then drives menus, list clicks and the main looper,
 * and checks both the rows drawn and what the server recorded. pedir and musicaDeUmSegundo seed
 * requests and playable files. jukeboxTocando, atendidasAoTocar and pararPeloUp work through the
 * static last state that RotinaDeExecucaoDeMusicasParaJukebox reports. Every test that starts
 * playback waits for that state to reach PARADO before it ends.
 */
package com.lanravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.sromku.simple.fb.SimpleFacebook;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7-10: a player's requests, requesting a song, a band's played songs and the jukebox. */
public class PedidosTest extends TesteComServidor {

	/**
	 * Builds and sets up the screen from the player's entry in the server's search, so isBanda,
	 * the administrator flag and the list fields match what the server reports for the logged-in
	 * user.
	 */
	private PedidosActivity pedidos(String id) throws Exception {
		return Robolectric.buildActivity(PedidosActivity.class, extrasDoTocador(PedidosActivity.class, tocador(id))).setup().get();
	}

	/**
	 * Each pass records one request with sharing off, at the same coordinates criarTocador gives
	 * every player; vezes = 2 is what later shows as "Pedida 2 vezes".
	 */
	private void pedir(String idMusica, int vezes) throws Exception {
		for (int i = 0; i < vezes; i++) {
			servidor("pedirMusica", "|idMusica=" + idMusica + "|compartilharFacebook=false|latitude=-23.55|longitude=-46.63|");
		}
	}

	/**
	 * Garota gets 2 requests and Aquarela 1, and Aquarela is then marked as served, so Garota
	 * appears both in the pending section and as "Na Vez" while Aquarela moves to the played
	 * section.
	 */
	@Test
	public void mostraPedidasNaVezETocadasAtualizaEAbreAMusica() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "");
		String garota = adicionarMusica(id, "Garota", "Tom", "/sdcard/garota.mp3");
		String aquarela = adicionarMusica(id, "Aquarela", "Toquinho", "/sdcard/aquarela.mp3");
		pedir(garota, 2);
		pedir(aquarela, 1);
		servidor("notificarQuePedidosForamAtendidos", "|idMusica=" + aquarela + "|");

		PedidosActivity tela = pedidos(id);
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_pedidos);
		String esperado = "Músicas Pedidas \nGarota Pedida 2 vezes \nNa Vez \nGarota Pedida 2 vezes \n"
				+ "Músicas Tocadas \nAquarela Pedida 1 vez \n";
		// The expected text follows linhas: every text in a row is followed by a space and every
		// row by a newline, hence the trailing spaces.
		esperar(() -> linhas(lista).equals(esperado));

		// A new request puts the served Aquarela back in the pending section below Garota, which
		// has more requests; the screen is checked only after the refresh menu item is clicked.
		pedir(aquarela, 1);
		shadowOf(tela).clickMenuItem(R.id.action_atualizar_pedidos);
		esperar(() -> linhas(lista).startsWith("Músicas Pedidas \nGarota Pedida 2 vezes \nAquarela Pedida 1 vez \nNa Vez \n"));

		// Position 0 is the "Músicas Pedidas" header, so clicking it must start nothing; position
		// 2 is the Aquarela row of the refreshed list, which must open MusicaActivity carrying the
		// song and player extras.
		lista.performItemClick(null, 0, 0);
		assertNull(shadowOf(tela).getNextStartedActivity());
		lista.performItemClick(null, 2, 2);
		Intent musica = proximaTela(tela, MusicaActivity.class);
		assertEquals(aquarela, musica.getStringExtra("idMusica"));
		assertEquals("Aquarela", musica.getStringExtra("nomeMusica"));
		assertEquals("Toquinho", musica.getStringExtra("nomeCompositor"));
		assertEquals(id, musica.getStringExtra("idTocador"));
	}

	/**
	 * The band accepts requests within 1000 m. The device is placed 0.001 degree of latitude from
	 * the player, about 111 m, so the request is allowed. The Facebook session is opened so that
	 * sharing can be switched on.
	 */
	@Test
	public void pedeMusicaPesquisadaPertoDoTocadorCompartilhando() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "1000");
		adicionarMusica(id, "Garota de Ipanema", "Tom", "null");
		pedir(adicionarMusica(id, "Aquarela", "Toquinho", "null"), 2);
		posicaoDoAparelho(-23.551, -46.63);
		abrirSessaoDoFacebook();

		PedidosActivity pedidos = pedidos(id);
		shadowOf(pedidos).clickMenuItem(R.id.action_musicas);
		PesquisaDeMusicasParaPedirActivity pesquisa = Robolectric.buildActivity(PesquisaDeMusicasParaPedirActivity.class,
				proximaTela(pedidos, PesquisaDeMusicasParaPedirActivity.class)).setup().get();
		ListView lista = (ListView) pesquisa.findViewById(R.id.lista_de_musicas);
		// The unfiltered search lists both songs, with Aquarela first.
		esperar(() -> linhas(lista).equals("Aquarela Toquinho \nGarota de Ipanema Tom \n"));
		Menu menu = menu(pesquisa);
		((SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_pesquisa_de_musicas)))
				.setQuery("IPANEMA", false);
		// The query "IPANEMA" in capitals still keeps "Garota de Ipanema", so the filter ignores
		// case.
		esperar(() -> linhas(lista).equals("Garota de Ipanema Tom \n"));
		lista.performItemClick(null, 0, 0);

		MusicaActivity tela = Robolectric.buildActivity(MusicaActivity.class,
				proximaTela(pesquisa, MusicaActivity.class)).setup().get();
		assertEquals("Garota de Ipanema", texto(tela, R.id.nomeMusica));
		((ToggleButton) tela.findViewById(R.id.compartilharFacebook)).setChecked(true);
		// Checking the toggle must store "sim" in the preferences at once, before the request is
		// sent.
		assertEquals("sim", preferencias().getString("compartilharFacebook", null));
		tela.findViewById(R.id.pedirMusica).performClick();

		// After the request the screen goes Up to the requests screen of the same player.
		assertEquals(id, subida(PedidosActivity.class).getStringExtra("idTocador"));
		// Aquarela already had 2 requests from the setup, so the server now lists two songs, with
		// Garota de Ipanema at index 1 holding its single request.
		JSONArray pedidas = new JSONArray(servidor("obterMusicasPedidas", "|idTocador=" + id + "|"));
		assertEquals(2, pedidas.length());
		assertEquals("Garota de Ipanema", pedidas.getJSONObject(1).getString("nome"));
		assertEquals("Pedida 1 vez", pedidas.getJSONObject(1).getString("labelPediram"));
	}

	/**
	 * With a 100 m limit, the device at -23.56 is 0.01 degree of latitude from the player, about
	 * 1.1 km, so the request is refused with the limit in the message.
	 */
	@Test
	public void pedidoRecusadoLongeDemaisOuSemPosicao() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "100");
		String garota = adicionarMusica(id, "Garota", "Tom", "null");
		Intent intent = new Intent(extrasDoTocador(MusicaActivity.class, tocador(id)));
		intent.putExtra("idMusica", garota);
		MusicaActivity tela = Robolectric.buildActivity(MusicaActivity.class, intent).setup().get();

		posicaoDoAparelho(-23.56, -46.63);
		tela.pedir();
		assertEquals("Você está longe demais para pedir: o limite é de 100 metros.", mensagem());

		// With GPS off no position is known, which gives a different refusal; the final check
		// proves neither attempt reached the server.
		shadowOf((LocationManager) tela.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		tela.pedir();
		assertEquals("Não foi possível saber se você está perto o bastante para pedir.", mensagem());
		assertEquals(0, new JSONArray(servidor("obterMusicasPedidas", "|idTocador=" + id + "|")).length());
	}

	/**
	 * A band with no distance limit whose owner is the user shows a "Tocada" button on each
	 * pending row.
	 */
	@Test
	public void donoDaBandaMarcaMusicaComoTocada() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		pedir(adicionarMusica(id, "Garota", "Tom", "null"), 1);
		PedidosActivity tela = pedidos(id);
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_pedidos);
		esperar(() -> linhas(lista).equals("Músicas Pedidas \nGarota Pedida 1 vez Tocada \nMúsicas Tocadas \nNenhuma Música \n"));

		// Row 1 is the only pending song, under the header; clicking its button moves it to the
		// played section and leaves "Nenhuma Música" under pending.
		lista.getAdapter().getView(1, null, lista).findViewById(R.id.marcarComoTocada).performClick();
		esperar(() -> linhas(lista).equals("Músicas Pedidas \nNenhuma Música \nMúsicas Tocadas \nGarota Pedida 1 vez \n"));
	}

	/** A song of 1 s that the device's player can play. */
	private String musicaDeUmSegundo(String id, String nome) throws Exception {
		// Registers a 1000 ms duration for this path in Robolectric's media player shadow so the
		// device can play it; jukeboxQueNaoConsegueTocarAvisaEPara uses an unregistered path for a
		// song that cannot be played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/" + nome + ".mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return adicionarMusica(id, nome, "Tom", "/sdcard/" + nome + ".mp3");
	}

	/** The owner's own jukebox, started with "Tocar" and playing its one requested song. */
	private PedidosActivity jukeboxTocando() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "");
		// The id is stored under idJukebox_null before the screen opens;
		// bandaDoDonoDeUmaJukeboxNaoMostraTocar shows that a player other than this stored one
		// gets no Tocar item.
		preferencias().edit().putString("idJukebox_null", id).commit();
		pedir(musicaDeUmSegundo(id, "Garota"), 1);
		PedidosActivity tela = pedidos(id);
		Menu menu = menu(tela);
		// Tocar may appear only after the looper runs, so the test waits for it instead of
		// asserting at once; after the click it waits for Pausar, which marks playback as started.
		esperar(() -> menu.findItem(R.id.action_tocar).isVisible());
		shadowOf(tela).clickMenuItem(R.id.action_tocar);
		esperar(() -> menu.findItem(R.id.action_pausar).isVisible());
		return tela;
	}

	/**
	 * The served songs of the screen's own player, at most 10, as names that each end in a space,
	 * for example "Garota ".
	 */
	private String atendidas(PedidosActivity tela) throws Exception {
		return nomes(servidor("obterMusicasAtendidas", "|idTocador=" + tela.getIntent().getStringExtra("idTocador") + "|quantRegistros=10|"));
	}

	/** Lets the jukebox play, 100 ms of its clock at a time, until it has served a song; what it served. */
	private String atendidasAoTocar(PedidosActivity tela) throws Exception {
		// Each pass moves the main looper's clock 100 ms forward, so the 1000 ms song ends after
		// about ten passes and the server records it as served; esperar also sleeps 20 ms of real
		// time between passes and fails after 15 s.
		esperar(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return !atendidas(tela).isEmpty();
		});
		return atendidas(tela);
	}

	/**
	 * Clicking Up on a jukebox screen must stop playback; waiting for PARADO leaves the static
	 * state stopped for the tests that follow.
	 */
	private static void pararPeloUp(PedidosActivity tela) throws Exception {
		shadowOf(tela).clickMenuItem(android.R.id.home);
		esperar(() -> RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado() == UltimoEstadoJukebox.PARADO);
	}

	/**
	 * Pausing shows Tocar again, and Tocar resumes to TOCANDO. Once the only requested song is
	 * served, the screen shows the aguarde item. Clicking that item must both show Tocar and stop
	 * the routine.
	 */
	@Test
	public void jukeboxTocaOsPedidosPausaContinuaEPara() throws Exception {
		PedidosActivity tela = jukeboxTocando();
		Menu menu = menu(tela);
		assertEquals(UltimoEstadoJukebox.TOCANDO, RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado());
		shadowOf(tela).clickMenuItem(R.id.action_pausar);
		assertTrue(menu.findItem(R.id.action_tocar).isVisible());
		shadowOf(tela).clickMenuItem(R.id.action_tocar);
		assertEquals(UltimoEstadoJukebox.TOCANDO, RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado());

		assertEquals("Garota ", atendidasAoTocar(tela));
		esperar(() -> menu.findItem(R.id.action_aguarde).isVisible());
		shadowOf(tela).clickMenuItem(R.id.action_aguarde);
		esperar(() -> menu.findItem(R.id.action_tocar).isVisible()
				&& RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado() == UltimoEstadoJukebox.PARADO);
	}

	/**
	 * The song's file has no registered media info, so playback fails. The screen must report it,
	 * keep Tocar and stay PARADO.
	 */
	@Test
	public void jukeboxQueNaoConsegueTocarAvisaEPara() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "");
		preferencias().edit().putString("idJukebox_null", id).commit();
		pedir(adicionarMusica(id, "Sumida", "Tom", "/sdcard/sumida.mp3"), 1);
		PedidosActivity tela = pedidos(id);
		Menu menu = menu(tela);
		esperar(() -> menu.findItem(R.id.action_tocar).isVisible());
		shadowOf(tela).clickMenuItem(R.id.action_tocar);
		assertEquals("Não foi possível tocar a música.", mensagem());
		assertTrue(menu.findItem(R.id.action_tocar).isVisible());
		assertEquals(UltimoEstadoJukebox.PARADO, RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado());

		// Once the player is deleted on the server, Tocar reports it as not found, and Up leads
		// back to the player search screen.
		servidor("excluirTocador", "|idTocador=" + id + "|");
		shadowOf(tela).clickMenuItem(R.id.action_tocar);
		assertEquals("Tocador não encontrado.", mensagem());
		shadowOf(tela).clickMenuItem(android.R.id.home);
		subida(PesquisaDeTocadoresActivity.class);
	}

	/**
	 * The stored jukebox and the band opened here are different players, so the band's screen
	 * hides Tocar.
	 */
	@Test
	public void bandaDoDonoDeUmaJukeboxNaoMostraTocar() throws Exception {
		preferencias().edit().putString("idJukebox_null", criarTocador("criarJukebox", "Jukebox " + login, "")).commit();
		PedidosActivity tela = pedidos(criarTocador("criarBanda", "Banda " + login, ""));
		assertFalse(menu(tela).findItem(R.id.action_tocar).isVisible());
	}

	/**
	 * Garota was paused and then stopped without being served, and Aquarela now has 2 requests
	 * against Garota's 1. A fresh screen's Tocar must serve Aquarela first.
	 */
	@Test
	public void jukeboxParadaEmPausaTocaAMusicaDaVez() throws Exception {
		PedidosActivity tela = jukeboxTocando();
		shadowOf(tela).clickMenuItem(R.id.action_pausar);
		pararPeloUp(tela);
		pedir(musicaDeUmSegundo(tela.getIntent().getStringExtra("idTocador"), "Aquarela"), 2);

		PedidosActivity nova = pedidos(tela.getIntent().getStringExtra("idTocador"));
		Menu menu = menu(nova);
		shadowOf(nova).clickMenuItem(R.id.action_tocar);
		esperar(() -> menu.findItem(R.id.action_pausar).isVisible());
		assertEquals("Aquarela ", atendidasAoTocar(nova));
		pararPeloUp(nova);
	}

	/**
	 * A second screen for a paused jukebox must offer Tocar rather than Pausar, and Tocar must
	 * resume to TOCANDO.
	 */
	@Test
	public void jukeboxEmPausaComTelaRecriadaMostraTocarEContinua() throws Exception {
		PedidosActivity tela = jukeboxTocando();
		shadowOf(tela).clickMenuItem(R.id.action_pausar);

		PedidosActivity nova = pedidos(tela.getIntent().getStringExtra("idTocador"));
		assertTrue(menu(nova).findItem(R.id.action_tocar).isVisible());
		shadowOf(nova).clickMenuItem(R.id.action_tocar);
		assertEquals(UltimoEstadoJukebox.TOCANDO, RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado());
		pararPeloUp(nova);
	}

	/**
	 * Recreating the screen while Garota plays must not interrupt it, and the song is still served
	 * when it ends.
	 */
	@Test
	public void jukeboxComTelaRecriadaAtendeAMusicaQueTocava() throws Exception {
		PedidosActivity nova = pedidos(jukeboxTocando().getIntent().getStringExtra("idTocador"));
		menu(nova);
		assertEquals("Garota ", atendidasAoTocar(nova));
		pararPeloUp(nova);
	}

	/**
	 * With tocarAleatorioCasoSemPedidos on and no requests, Tocar still plays a song. Only
	 * Aquarela has a playable file registered. Up stops playback before the 1 s song ends, so
	 * nothing is recorded as served.
	 */
	@Test
	public void jukeboxTocaMusicaAleatoriaSemPedidosEParaPeloUp() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "");
		preferencias().edit().putString("idJukebox_null", id).putBoolean("tocarAleatorioCasoSemPedidos", true).commit();
		adicionarMusica(id, "Sem arquivo", "Tom", "null");
		adicionarMusica(id, "Aquarela", "Toquinho", "/sdcard/aquarela.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/aquarela.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		PedidosActivity tela = pedidos(id);
		Menu menu = menu(tela);

		shadowOf(tela).clickMenuItem(R.id.action_tocar);
		esperar(() -> menu.findItem(R.id.action_pausar).isVisible());
		shadowOf(tela).clickMenuItem(android.R.id.home);

		subida(PesquisaDeTocadoresActivity.class);
		assertEquals(UltimoEstadoJukebox.PARADO, RotinaDeExecucaoDeMusicasParaJukebox.ultimoEstado());
		assertEquals(0, new JSONArray(servidor("obterMusicasAtendidas", "|idTocador=" + id + "|quantRegistros=10|")).length());
	}
}
