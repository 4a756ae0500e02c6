/*
 * Drives the screens that list, create, configure, place and remove players, against the server.
 * Tests create players through direct actions, then check the rows drawn, the next screen started
 * or the Up intent, and the server's record read back with tocador(id). posicao, linha and
 * segundaLinha find a player's row by the id in the adapter's JSON item and read its second text
 * line. These are used to check that a reused row view shows only its own player.
 */
package com.lanravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 5, 6 and 11-13: the players, creating, configuring, removing and placing them. */
public class TocadoresTest extends TesteComServidor {

	/**
	 * The device is 0.001 degree of latitude from the player, shown as "110.8 mts". The list also
	 * holds players from earlier tests, so the row is found by its name rather than assumed at
	 * position 0.
	 */
	@Test
	public void listaOsTocadoresComDistanciaEAbreOsPedidos() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		posicaoDoAparelho(-23.551, -46.63);
		PesquisaDeTocadoresActivity tela = Robolectric.setupActivity(PesquisaDeTocadoresActivity.class);
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_tocadores);
		esperar(() -> linhas(lista).contains("Banda " + login));

		String[] linhas = linhas(lista).split("\n");
		int posicao = 0;
		while (!linhas[posicao].startsWith("Banda " + login)) {
			posicao++;
		}
		assertEquals("Banda " + login + " Banda a 110.8 mts ", linhas[posicao]);
		lista.performItemClick(null, posicao, posicao);
		Intent pedidos = proximaTela(tela, PedidosActivity.class);
		assertEquals(id, pedidos.getStringExtra("idTocador"));
		assertTrue(pedidos.getBooleanExtra("isBanda", false));
		assertTrue(pedidos.getBooleanExtra("usuarioEhAdministrador", false));
		assertEquals("Banda " + login, pedidos.getStringExtra("nome"));

		// The user has an account and no Facebook session was opened in this test, so the menu
		// offers only the account item.
		Menu menu = menu(tela);
		assertTrue(menu.findItem(R.id.action_conta_lanravia).isVisible());
		assertFalse(menu.findItem(R.id.action_conta_facebook).isVisible());
		shadowOf(tela).clickMenuItem(R.id.action_novo_tocador);
		proximaTela(tela, NovoTocadorActivity.class);
	}

	/**
	 * Assumes the id is listed; it stops at the first adapter item whose JSON id matches.
	 */
	private static int posicao(ListView lista, String id) throws Exception {
		int posicao = 0;
		while (!((JSONObject) lista.getAdapter().getItem(posicao)).getString("id").equals(id)) {
			posicao++;
		}
		return posicao;
	}

	private static View linha(ListView lista, String id, View reaproveitada) throws Exception {
		return lista.getAdapter().getView(posicao(lista, id), reaproveitada, lista);
	}

	private static String segundaLinha(View linha) {
		return ((TextView) linha.findViewById(android.R.id.text2)).getText().toString();
	}

	/**
	 * The view first built for the band is reused for the player with no coordinates. After a
	 * position arrives, that row must show only "Jukebox", with no distance left over from the
	 * band.
	 */
	@Test
	public void linhaReaproveitadaMostraSoOSeuTocador() throws Exception {
		String banda = criarTocador("criarBanda", "Banda " + login, "");
		String jukebox = criarTocador("criarJukebox", "Jukebox " + login, "");
		String semLugar = new JSONObject(servidor("criarJukebox", "|nome=Sem lugar|endereco=null|restringePedidosPelaLocalizacao=false"
				+ "|distanciaDeRestricaoDePedidos=|latitude=null|longitude=null|")).getString("id");
		PesquisaDeTocadoresActivity tela = Robolectric.setupActivity(PesquisaDeTocadoresActivity.class);
		LocationManager gps = (LocationManager) tela.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_tocadores);
		esperar(() -> linhas(lista).contains("Sem lugar"));

		View linha = linha(lista, semLugar, linha(lista, banda, null));
		posicaoDoAparelho(-23.551, -46.63);
		shadowOf(gps).simulateLocation(gps.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		// Runs the looper once so the simulated location update is handled before reading the row.
		esperar(() -> true);
		assertEquals("Jukebox", segundaLinha(linha));

		// The same view reused for the band shows its distance. Once GPS is off, the jukebox row
		// shows no distance even though the jukebox has coordinates.
		assertEquals("Banda a 110.8 mts", segundaLinha(linha = linha(lista, banda, linha)));
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("Jukebox", segundaLinha(linha(lista, jukebox, linha)));
	}

	/**
	 * Creates a jukebox at the device's position -23.5, -46.6 with a 50 m limit and a gallery
	 * avatar. Afterwards the new id is read back from idJukebox_null, and the server must serve
	 * the avatar under its avatar path for that id.
	 */
	@Test
	public void criaJukeboxNaPosicaoAtual() throws Exception {
		posicaoDoAparelho(-23.5, -46.6);
		NovoTocadorActivity tela = Robolectric.setupActivity(NovoTocadorActivity.class);
		((RadioButton) tela.findViewById(R.id.radio_tipo_de_tocador_jukebox)).setChecked(true);
		escrever(tela, R.id.novo_tocador_nome, "Jukebox " + login);
		((RadioButton) tela.findViewById(R.id.radio_localizacao_posicao_atual)).setChecked(true);
		escrever(tela, R.id.novo_tocador_distanciaRestricaoDePedidos, "50");
		escolherDaGaleria(tela, R.id.imageview_avatar);
		tela.findViewById(R.id.criarTocador).performClick();

		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		esperar(() -> !progressoAberto());
		String id = preferencias().getString("idJukebox_null", null);
		JSONObject jukebox = tocador(id);
		assertEquals("Jukebox " + login, jukebox.getString("nome"));
		assertFalse(jukebox.getBoolean("isBanda"));
		assertEquals("-23.5", jukebox.getString("latitude"));
		assertEquals("50", jukebox.getString("distanciaDeRestricaoDePedidos"));
		assertEquals("http://localhost:8080/avatar/" + id, jukebox.getString("localizacaoThumbnail"));
	}

	/**
	 * Checks the validation order. A missing location choice is reported first, then an address of
	 * only spaces, then a name of one space. No screen is started.
	 */
	@Test
	public void novoTocadorRecusaLocalizacaoSemEscolhaEnderecoEmBrancoENomeEmBranco() throws Exception {
		NovoTocadorActivity tela = Robolectric.setupActivity(NovoTocadorActivity.class);
		escrever(tela, R.id.novo_tocador_nome, "Banda " + login);
		tela.findViewById(R.id.criarTocador).performClick();
		assertEquals("Favor selecionar campo localização", mensagem());

		((RadioButton) tela.findViewById(R.id.radio_localizacao_endereco)).setChecked(true);
		escrever(tela, R.id.novo_tocador_endereco, "  ");
		tela.findViewById(R.id.criarTocador).performClick();
		assertEquals("Favor preencher campo endereço", mensagem());

		((RadioButton) tela.findViewById(R.id.radio_localizacao_nao_informar)).setChecked(true);
		escrever(tela, R.id.novo_tocador_nome, " ");
		tela.findViewById(R.id.criarTocador).performClick();
		assertEquals("Favor preencher campo nome.", mensagem());
		assertNull(shadowOf(tela).getNextStartedActivity());
	}

	/**
	 * The list picker shows "Nenhuma Lista" at 0 and Rock at 1, each with an Excluir button.
	 * Picking Rock opens a new JukeboxActivity showing it.
	 */
	@Test
	public void configuraJukeboxComListaAvatarEToggle() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "100");
		String idLista = new JSONObject(servidor("criarListasDeMusicas", "|idTocador=" + id + "|nome=Rock|")).getString("id");
		PedidosActivity pedidos = Robolectric.buildActivity(PedidosActivity.class,
				extrasDoTocador(PedidosActivity.class, tocador(id))).setup().get();
		shadowOf(pedidos).clickMenuItem(R.id.action_configuracoes);
		JukeboxActivity tela = Robolectric.buildActivity(JukeboxActivity.class,
				proximaTela(pedidos, JukeboxActivity.class)).setup().get();
		assertEquals("Sem Lista", texto(tela, R.id.alterar_tocador_lista));

		tela.findViewById(R.id.alterar_tocador_lista).performClick();
		PesquisaDeListasDeMusicasActivity listas = Robolectric.buildActivity(PesquisaDeListasDeMusicasParaJukeboxActivity.class,
				proximaTela(tela, PesquisaDeListasDeMusicasParaJukeboxActivity.class)).setup().get();
		ListView lista = (ListView) listas.findViewById(R.id.lista_de_listas_de_musicas);
		esperar(() -> linhas(lista).startsWith("Nenhuma Lista Excluir \nRock Excluir \n"));
		lista.performItemClick(null, 1, 1);
		tela = Robolectric.buildActivity(JukeboxActivity.class,
				proximaTela(listas, JukeboxActivity.class)).setup().get();
		assertEquals("Rock", texto(tela, R.id.alterar_tocador_lista));
		assertEquals("100", texto(tela, R.id.alterar_tocador_distanciaRestricaoDePedidos));

		// Clearing the distance must store "" on the server. The toggle is stored only in the
		// preferences, under tocarAleatorioCasoSemPedidos. The Up intent must carry the new list
		// id and ask the search to refresh.
		escrever(tela, R.id.alterar_tocador_nome, "Outro nome");
		escrever(tela, R.id.alterar_tocador_distanciaRestricaoDePedidos, "");
		((ToggleButton) tela.findViewById(R.id.tocarMesmoSemPredidos)).setChecked(true);
		escolherDaGaleria(tela, R.id.alterar_tocador_avatar);
		tela.findViewById(R.id.criarTocador).performClick();

		Intent volta = subida(PedidosActivity.class);
		assertEquals(idLista, volta.getStringExtra("idListaDeMusicas"));
		assertTrue(volta.getBooleanExtra("atualizarPesquisaDeTocadoresAoVoltar", false));
		JSONObject jukebox = tocador(id);
		assertEquals("Outro nome", jukebox.getString("nome"));
		assertEquals("", jukebox.getString("distanciaDeRestricaoDePedidos"));
		assertEquals("Rock", jukebox.getString("nomeListaDeMusicas"));
		assertEquals("http://localhost:8080/avatar/" + id, jukebox.getString("localizacaoThumbnail"));
		assertTrue(preferencias().getBoolean("tocarAleatorioCasoSemPedidos", false));
	}

	/**
	 * Registers an activity that resolves the image capture intent, so item 0 of the avatar dialog
	 * starts the camera for a result. The test writes a 40 by 30 JPEG to the EXTRA_OUTPUT path,
	 * recreates the screen, and only then delivers the result with null data. The screen must
	 * therefore find the photo after recreation; the served avatar is checked to be 30 wide.
	 */
	@Test
	public void fotoDaCameraViraOAvatarComATelaRecriada() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		ActivityController<BandaActivity> controle = Robolectric.buildActivity(BandaActivity.class,
				extrasDoTocador(BandaActivity.class, tocador(id))).setup();
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Camera";
		shadowOf(controle.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
		midiaDoAparelho(new String[0]);
		controle.get().findViewById(R.id.alterar_tocador_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult foto = shadowOf(controle.get()).getNextStartedActivityForResult();
		try (FileOutputStream saida = new FileOutputStream(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saida);
		}
		BandaActivity tela = controle.recreate().get();
		tela.onActivityResult(foto.requestCode, Activity.RESULT_OK, null);
		tela.findViewById(R.id.criarTocador).performClick();

		subida(PedidosActivity.class);
		assertEquals(30, ImageIO.read(new URL(tocador(id).getString("localizacaoThumbnail"))).getWidth());
	}

	/**
	 * A wrong password in the preferences makes the confirmed removal fail with the server's
	 * user-not-found message. Direct servidor calls use the senha field, so they still work.
	 */
	@Test
	public void removeBandaDepoisDeConfirmar() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		BandaActivity tela = Robolectric.buildActivity(BandaActivity.class,
				extrasDoTocador(BandaActivity.class, tocador(id))).setup().get();
		preferencias().edit().putString("senha", "errada").commit();
		tela.remover(null);
		confirmar();
		assertEquals("Usuário não encontrado: entre novamente.", mensagem());
		esperar(() -> !progressoAberto());

		// With the right password restored, removal goes to the player search screen and the
		// server no longer lists the player.
		preferencias().edit().putString("senha", senha).commit();
		tela.remover(null);
		confirmar();
		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		assertNull(tocador(id));
		esperar(() -> !progressoAberto());
	}

	/**
	 * After choosing the current position, salvar waits for a fix. simulateLocation delivers
	 * -22.9, -43.2, and the screen then saves it and goes Up, and the server stores the values as
	 * strings.
	 */
	@Test
	public void informaLocalizacaoAtualDoTocador() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		PedidosActivity pedidos = Robolectric.buildActivity(PedidosActivity.class,
				extrasDoTocador(PedidosActivity.class, tocador(id))).setup().get();
		shadowOf(pedidos).clickMenuItem(R.id.action_localizacao);
		InformarLocalizacaoActivity tela = Robolectric.buildActivity(InformarLocalizacaoActivity.class,
				proximaTela(pedidos, InformarLocalizacaoActivity.class)).setup().get();
		LocationManager gps = (LocationManager) tela.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		((RadioButton) tela.findViewById(R.id.radio_localizacao_posicao_atual)).setChecked(true);
		tela.salvar(null);
		Location posicao = new Location(LocationManager.GPS_PROVIDER);
		posicao.setLatitude(-22.9);
		posicao.setLongitude(-43.2);
		shadowOf(gps).simulateLocation(posicao);

		assertEquals(id, subida(PedidosActivity.class).getStringExtra("idTocador"));
		esperar(() -> !progressoAberto());
		assertEquals("-22.9", tocador(id).getString("latitude"));
		assertEquals("-43.2", tocador(id).getString("longitude"));
	}

	/**
	 * Checks the validation order. A missing choice is reported first, then an empty address. Once
	 * the player is deleted on the server, saving reports it as not found and never goes Up.
	 */
	@Test
	public void informarLocalizacaoRecusaSemEscolhaEEnderecoEmBranco() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		InformarLocalizacaoActivity tela = Robolectric.buildActivity(InformarLocalizacaoActivity.class,
				extrasDoTocador(InformarLocalizacaoActivity.class, tocador(id))).setup().get();
		tela.salvar(null);
		assertEquals("Favor selecionar campo localização", mensagem());

		((RadioButton) tela.findViewById(R.id.radio_localizacao_endereco)).setChecked(true);
		tela.salvar(null);
		assertEquals("Favor preencher campo endereço", mensagem());

		escrever(tela, R.id.endereco, "Rua A");
		servidor("excluirTocador", "|idTocador=" + id + "|");
		tela.salvar(null);
		assertEquals("Tocador não encontrado.", mensagem());
		esperar(() -> !progressoAberto());
		assertNull(SombraDeSubida.subida);
	}
}
