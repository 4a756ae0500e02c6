/*
 * Robolectric tests of the song-list and song screens, run against the server from
 * TesteComServidor. Each test seeds data with direct server requests and opens the first screen
 * from the extras a player's JSON gives. Each screen change is followed by building the next
 * activity from the Intent that was started. The test waits until the list rows, as text, match
 * what is expected, then checks the server with direct queries. Some tests delete the player
 * during the flow, to see the "player not found" error and the progress dialog closing.
 */
package com.lanravia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 14 and 15: song lists and a player's songs. */
public class MusicasTest extends TesteComServidor {

	/**
	 * The player's song-list names in one string, each followed by a space, e.g. "Rock Forró ".
	 */
	private String listas(String id) throws Exception {
		return nomes(servidor("carregarListasDeMusicas", "|idTocador=" + id + "|"));
	}

	@Test
	public void listasDeMusicasExcluiECriaNova() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		servidor("criarListasDeMusicas", "|idTocador=" + id + "|nome=Rock|");
		servidor("criarListasDeMusicas", "|idTocador=" + id + "|nome=Samba|");
		BandaActivity banda = Robolectric.buildActivity(BandaActivity.class,
				extrasDoTocador(BandaActivity.class, tocador(id))).setup().get();
		banda.findViewById(R.id.alterar_tocador_lista).performClick();
		PesquisaDeListasDeMusicasActivity tela = Robolectric.buildActivity(PesquisaDeListasDeMusicasParaBandaActivity.class,
				proximaTela(banda, PesquisaDeListasDeMusicasParaBandaActivity.class)).setup().get();
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_listas_de_musicas);
		// Row 0 is the fixed "Nenhuma Lista" entry, so Samba, the second list added, is at
		// position 2.
		esperar(() -> linhas(lista).equals("Nenhuma Lista Excluir \nRock Excluir \nSamba Excluir \n"));

		lista.getAdapter().getView(2, null, lista).findViewById(R.id.excluirItemEditavel).performClick();
		// Deleting asks for confirmation before the request is sent.
		confirmar();
		esperar(() -> linhas(lista).equals("Nenhuma Lista Excluir \nRock Excluir \n"));
		assertEquals("Rock ", listas(id));

		shadowOf(tela).clickMenuItem(R.id.action_nova_lista_de_musicas);
		Intent intent = proximaTela(tela, NovaListaDeMusicasActivity.class);
		// The new-list screen receives seven extras from the search screen.
		assertEquals(7, intent.getExtras().size());
		NovaListaDeMusicasActivity nova = Robolectric.buildActivity(NovaListaDeMusicasActivity.class, intent).setup().get();
		// A name made only of a space counts as empty.
		escrever(nova, R.id.nova_lista_de_musicas_nome, " ");
		nova.findViewById(R.id.criarNovaListaDeMusicas).performClick();
		assertEquals("Favor preencher campo nome.", mensagem());
		escrever(nova, R.id.nova_lista_de_musicas_nome, "Forró");
		nova.findViewById(R.id.criarNovaListaDeMusicas).performClick();

		// After creating, the app returns to the band's list search, carrying the player id, and
		// the server now holds Rock and Forró.
		assertEquals(id, proximaTela(nova, PesquisaDeListasDeMusicasParaBandaActivity.class).getStringExtra("idTocador"));
		assertEquals("Rock Forró ", listas(id));
		// With the player deleted on the server, the next create gets a business error, and the
		// progress dialog must close.
		servidor("excluirTocador", "|idTocador=" + id + "|");
		nova.findViewById(R.id.criarNovaListaDeMusicas).performClick();
		assertEquals("Tocador não encontrado.", mensagem());
		esperar(() -> !progressoAberto());
	}

	@Test
	public void novaListaDoFormDeMusicaVoltaAoFormComALista() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		NovaMusicaParaBandaActivity form = Robolectric.buildActivity(NovaMusicaParaBandaActivity.class,
				extrasDoTocador(NovaMusicaParaBandaActivity.class, tocador(id))).setup().get();
		// The list field of the song form leads to the list search made for band songs.
		form.findViewById(R.id.lista).performClick();
		PesquisaDeListasDeMusicasActivity pesquisa = Robolectric.buildActivity(PesquisaDeListasDeMusicasParaMusicaDeBandaActivity.class,
				proximaTela(form, PesquisaDeListasDeMusicasParaMusicaDeBandaActivity.class)).setup().get();
		shadowOf(pesquisa).clickMenuItem(R.id.action_nova_lista_de_musicas);
		NovaListaDeMusicasActivity nova = Robolectric.buildActivity(NovaListaDeMusicasActivity.class,
				proximaTela(pesquisa, NovaListaDeMusicasActivity.class)).setup().get();
		escrever(nova, R.id.nova_lista_de_musicas_nome, "Frevo");
		nova.findViewById(R.id.criarNovaListaDeMusicas).performClick();

		pesquisa = Robolectric.buildActivity(PesquisaDeListasDeMusicasParaMusicaDeBandaActivity.class,
				proximaTela(nova, PesquisaDeListasDeMusicasParaMusicaDeBandaActivity.class)).setup().get();
		ListView lista = (ListView) pesquisa.findViewById(R.id.lista_de_listas_de_musicas);
		esperar(() -> linhas(lista).equals("Nenhuma Lista Excluir \nFrevo Excluir \n"));
		// Position 1 is Frevo, after the fixed "Nenhuma Lista" row; the tap returns to the form
		// showing that list.
		shadowOf(lista).performItemClick(1);
		form = Robolectric.buildActivity(NovaMusicaParaBandaActivity.class,
				proximaTela(pesquisa, NovaMusicaParaBandaActivity.class)).setup().get();
		assertEquals("Frevo", texto(form, R.id.lista));

		// The same search screen serves four flows, and each subclass declares a different parent
		// for Up navigation.
		assertEquals(NovaMusicaParaBandaActivity.class.getName(), NavUtils.getParentActivityName(pesquisa));
		assertEquals(BandaActivity.class.getName(), NavUtils.getParentActivityName(pesquisa,
				new ComponentName(pesquisa, PesquisaDeListasDeMusicasParaBandaActivity.class)));
		assertEquals(JukeboxActivity.class.getName(), NavUtils.getParentActivityName(pesquisa,
				new ComponentName(pesquisa, PesquisaDeListasDeMusicasParaJukeboxActivity.class)));
		assertEquals(AdicionarMusicasParaJukeboxActivity.class.getName(), NavUtils.getParentActivityName(pesquisa,
				new ComponentName(pesquisa, PesquisaDeListasDeMusicasParaMusicaDeJukeboxActivity.class)));
	}

	@Test
	public void musicasDaBandaPesquisaOrdenaExcluiEAdiciona() throws Exception {
		String id = criarTocador("criarBanda", "Banda " + login, "");
		// Only the first song is requested; the default order lists it first, and sorting by song
		// name puts Aquarela first.
		servidor("pedirMusica", "|idMusica=" + adicionarMusica(id, "Garota", "Tom", "null") + "|");
		adicionarMusica(id, "Aquarela", "Toquinho", "null");
		PedidosActivity pedidos = Robolectric.buildActivity(PedidosActivity.class,
				extrasDoTocador(PedidosActivity.class, tocador(id))).setup().get();
		shadowOf(pedidos).clickMenuItem(R.id.action_musicas_do_tocador);
		PesquisaDeMusicasActivity tela = Robolectric.buildActivity(PesquisaDeMusicasActivity.class,
				proximaTela(pedidos, PesquisaDeMusicasActivity.class)).setup().get();
		ListView lista = (ListView) tela.findViewById(R.id.lista_de_musicas);
		esperar(() -> linhas(lista).equals("Garota Tom Excluir \nAquarela Toquinho Excluir \n"));
		shadowOf(tela).clickMenuItem(R.id.action_ordenar_por_musicas);
		esperar(() -> linhas(lista).equals("Aquarela Toquinho Excluir \nGarota Tom Excluir \n"));
		((SearchView) MenuItemCompat.getActionView(menu(tela).findItem(R.id.action_search_pesquisa_de_musicas)))
				.setQuery("TOQ", false);
		esperar(() -> linhas(lista).equals("Aquarela Toquinho Excluir \n"));

		// Position 0 is the only row the filter leaves.
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.excluirItemEditavel).performClick();
		confirmar();
		// After deleting, only Garota remains, and it is shown although it does not match "TOQ".
		esperar(() -> linhas(lista).equals("Garota Tom Excluir \n"));

		shadowOf(tela).clickMenuItem(R.id.action_nova_musica);
		NovaMusicaParaBandaActivity nova = Robolectric.buildActivity(NovaMusicaParaBandaActivity.class,
				proximaTela(tela, NovaMusicaParaBandaActivity.class)).setup().get();
		// A new song starts with no list chosen.
		assertEquals("Sem Lista", texto(nova, R.id.lista));
		nova.salvar(null);
		// Saving checks the name first, then the composer.
		assertEquals("Favor preencher campo nome.", mensagem());
		escrever(nova, R.id.tituloNovaMusicaParaBanda, "Carinhoso");
		nova.salvar(null);
		assertEquals("Favor preencher campo compositor.", mensagem());
		escrever(nova, R.id.compositor, "Pixinguinha");
		nova.salvar(null);

		// After saving, the screen reached is the song search, with the player id as an extra.
		assertEquals(id, subida(PesquisaDeMusicasActivity.class).getStringExtra("idTocador"));
		esperar(() -> !progressoAberto());
		// The expected JSON takes its id from the search by title, so the same song must be found
		// again when searching by composer.
		assertEquals("[{\"id\":\"" + new JSONArray(servidor("pesquisarMusicas", "|idTocador=" + id + "|palavraChave=Carinhoso|"))
				.getJSONObject(0).getString("id") + "\",\"nome\":\"Carinhoso\",\"compositor\":\"Pixinguinha\"}]",
				servidor("pesquisarMusicas", "|idTocador=" + id + "|palavraChave=Pixinguinha|"));
		servidor("excluirTocador", "|idTocador=" + id + "|");
		nova.salvar(null);
		// With the player deleted, saving gets the business error and the progress dialog must
		// close.
		assertEquals("Tocador não encontrado.", mensagem());
		esperar(() -> !progressoAberto());
	}

	@Test
	public void adicionaMusicasDoAparelhoNaListaDaJukebox() throws Exception {
		String id = criarTocador("criarJukebox", "Jukebox " + login, "");
		String idLista = new JSONObject(servidor("criarListasDeMusicas", "|idTocador=" + id + "|nome=Rock|")).getString("id");
		// Two device songs: the first has no artist, the second has no title and no composer.
		midiaDoAparelho(new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER },
				new Object[] { "/sdcard/Music/a.mp3", "Garota", "a.mp3", "", "Tom" },
				new Object[] { "/sdcard/Music/b.mp3", "", "Aquarela.mp3", "Toquinho", "" });
		Intent intent = extrasDoTocador(AdicionarMusicasParaJukeboxActivity.class, tocador(id));
		intent.putExtra("idListaDeMusicas", idLista);
		intent.putExtra("nomeListaDeMusicas", "Rock");
		AdicionarMusicasParaJukeboxActivity tela = Robolectric.buildActivity(AdicionarMusicasParaJukeboxActivity.class, intent).setup().get();
		assertEquals("Rock", texto(tela, R.id.lista));
		tela.salvar(null);
		assertEquals("Favor selecionar as músicas.", mensagem());
		tela.findViewById(R.id.musicas).performClick();

		SelecionarMusicasParaAdicionarActivity selecao = Robolectric.buildActivity(SelecionarMusicasParaAdicionarActivity.class,
				proximaTela(tela, SelecionarMusicasParaAdicionarActivity.class)).setup().get();
		ListView lista = (ListView) selecao.findViewById(R.id.musicasSelecionarMusicasParaSelecionar);
		// Row 0 holds the select-all and clear-all buttons, and songs start at row 1. An empty
		// title shows the display name, and the second column shows whichever of composer and
		// artist is filled.
		assertEquals("Selecionar todas Desmarcar todas \n Garota Tom \n Aquarela.mp3 Toquinho \n", linhas(lista));
		// Selecting one song and then all of them leaves both selected, as "2 itens" later shows.
		lista.getAdapter().getView(1, null, lista).findViewById(R.id.selecionarMusicaParaTocar).performClick();
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.selecionarTodasAdicionarListaDeMusicas).performClick();
		linhas(lista);
		shadowOf(selecao).clickMenuItem(R.id.musicasSelecionadas);

		tela = Robolectric.buildActivity(AdicionarMusicasParaJukeboxActivity.class,
				proximaTela(selecao, AdicionarMusicasParaJukeboxActivity.class)).setup().get();
		// Returning from the selection keeps the chosen list.
		assertEquals("2 itens", texto(tela, R.id.musicas));
		assertEquals("Rock", texto(tela, R.id.lista));
		tela.salvar(null);

		assertEquals(idLista, subida(PesquisaDeMusicasActivity.class).getStringExtra("idListaDeMusicas"));
		// With list id 5, the songs get ids 6 and 7 in device order. Nome falls back to the
		// display name, and compositor falls back to the artist.
		assertEquals("[{\"id\":\"" + (Integer.parseInt(idLista) + 1) + "\",\"nome\":\"Garota\",\"compositor\":\"Tom\"},"
				+ "{\"id\":\"" + (Integer.parseInt(idLista) + 2) + "\",\"nome\":\"Aquarela.mp3\",\"compositor\":\"Toquinho\"}]",
				servidor("pesquisarMusicasPelaLista", "|idTocador=" + id + "|listaDeMusicasId=" + idLista + "|"));
	}
}
