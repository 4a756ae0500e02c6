/*
 * Base of the screen tests. Before the class it starts the in-process server on port 8080 if this
 * JVM has not already started it. Before each test it logs out of Facebook, clears the recorded Up
 * intent, and creates a fresh account whose login and password are stored in the LanraViaPref
 * preferences. Subclasses seed data with servidor, criarTocador and adicionarMusica, and build
 * screens with extrasDoTocador. They observe results through helpers built on esperar, which runs
 * the main looper and polls until a condition holds.
 */
package com.lanravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import servidor.ServidorLanraVia;

/**
 * Runs the app's screens against the server replacement of stubs/servidor, started here on the
 * port of url_servidor, with a new user logged in for each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraDeSubida.class)
public abstract class TesteComServidor {

	/**
	 * Combined with System.nanoTime in entrar, so every test's login differs and accounts never
	 * clash on the shared server.
	 */
	private static int sequencia;
	protected String login;
	protected String senha = "segredo";

	/**
	 * Static and never stopped; iniciarServidor starts it only while this field is null.
	 */
	protected static HttpServer servidorHttp;

	@BeforeClass
	public static void iniciarServidor() throws IOException {
		if (servidorHttp == null) {
			servidorHttp = ServidorLanraVia.iniciar(8080);
		}
	}

	@Before
	public void entrar() throws Exception {
		// Logging out first keeps a session opened by abrirSessaoDoFacebook in an earlier test out
		// of this one.
		SimpleFacebook.getInstance(null).logout(new OnLogoutListener() {
			public void onLogout() {}
			public void onThinking() {}
			public void onException(Throwable throwable) {}
			public void onFail(String reason) {}
		});
		SombraDeSubida.subida = null;
		login = "usuario" + (++sequencia) + "_" + System.nanoTime();
		// The account is created with the same password as the senha field, and both are then
		// stored in the preferences.
		servidor("criarConta", "|login=" + login + "|senha=segredo|nome=Ana|email=" + login + "@lanravia.com|");
		preferencias().edit().putString("login", login).putString("senha", "segredo").commit();
	}

	protected static void abrirSessaoDoFacebook() {
		SimpleFacebook.getInstance(null).login(new OnLoginListener() {
			public void onLogin() {}
			public void onNotAcceptingPermissions(Permission.Type type) {}
			public void onThinking() {}
			public void onException(Throwable throwable) {}
			public void onFail(String reason) {}
		});
	}

	protected static SharedPreferences preferencias() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("LanraViaPref", Context.MODE_PRIVATE);
	}

	/** Sends one action straight to the server, as the logged-in user, and returns the reply. */
	protected String servidor(String acao, String parametros) throws IOException {
		// The parameters are appended as they are, so callers begin them with "|" and end with
		// "|"; for example servidor("pesquisarTocadores", "|") sends the action, login and
		// password followed by an empty tail. The password comes from the field, so changing the
		// stored preference does not affect these direct calls.
		return enviar("|acao=" + acao + "|login=" + login + "|senha=" + senha + parametros, 200);
	}

	/**
	 * Sends the UTF-8 text as a POST body, since setDoOutput makes the connection POST. On a
	 * status other than 200 it reads the error stream instead and asserts the expected status with
	 * the reply as the failure message. It returns "" when there is no body at all.
	 */
	protected static String enviar(String texto, int statusEsperado) throws IOException {
		HttpURLConnection conexao = (HttpURLConnection) new URL("http://localhost:8080/").openConnection();
		conexao.setDoOutput(true);
		conexao.getOutputStream().write(texto.getBytes(StandardCharsets.UTF_8));
		int status = conexao.getResponseCode();
		InputStream entrada = status == 200 ? conexao.getInputStream() : conexao.getErrorStream();
		String resposta = entrada == null ? "" : new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(resposta, statusEsperado, status);
		return resposta;
	}

	/**
	 * An empty distance turns the restriction off and sends an empty distance; "100" sends true
	 * and 100. Every player is placed at -23.55, -46.63, which the tests' device positions are
	 * measured against.
	 */
	protected String criarTocador(String acao, String nome, String distancia) throws Exception {
		return new JSONObject(servidor(acao, "|nome=" + nome + "|endereco=null|restringePedidosPelaLocalizacao="
				+ !distancia.isEmpty() + "|distanciaDeRestricaoDePedidos=" + distancia
				+ "|latitude=-23.55|longitude=-46.63|")).getString("id");
	}

	protected String adicionarMusica(String idTocador, String nome, String artista, String arquivo) throws Exception {
		return new JSONObject(servidor("adicionarMusica", "|idTocador=" + idTocador + "|nome=" + nome
				+ "|artista=" + artista + "|localizacaoDoArquivo=" + arquivo + "|")).getString("id");
	}

	/**
	 * Searches the server's full player list for the id; it returns null when the id is absent,
	 * which the removal test relies on.
	 */
	protected JSONObject tocador(String id) throws Exception {
		JSONArray tocadores = new JSONArray(servidor("pesquisarTocadores", "|"));
		for (int i = 0; i < tocadores.length(); i++) {
			if (tocadores.getJSONObject(i).getString("id").equals(id)) {
				return tocadores.getJSONObject(i);
			}
		}
		return null;
	}

	/** The extras that PesquisaDeTocadoresActivity hands to PedidosActivity and on. */
	protected static Intent extrasDoTocador(Class<? extends Activity> tela, JSONObject tocador) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), tela);
		intent.putExtra("idTocador", tocador.getString("id"));
		intent.putExtra("isBanda", tocador.getBoolean("isBanda"));
		intent.putExtra("usuarioEhAdministrador", tocador.getBoolean("usuarioEhAdministrador"));
		intent.putExtra("nome", tocador.getString("nome"));
		intent.putExtra("distanciaDeRestricaoDePedidos", tocador.getString("distanciaDeRestricaoDePedidos"));
		intent.putExtra("localizacaoThumbnail", tocador.getString("localizacaoThumbnail"));
		intent.putExtra("idListaDeMusicas", tocador.optString("idListaDeMusicas", null));
		intent.putExtra("nomeListaDeMusicas", tocador.optString("nomeListaDeMusicas", null));
		return intent;
	}

	/**
	 * Enables GPS and sets the last known fix only; tests that need location listeners notified
	 * call simulateLocation afterwards.
	 */
	protected static void posicaoDoAparelho(double latitude, double longitude) {
		LocationManager gerenciador = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location posicao = new Location(LocationManager.GPS_PROVIDER);
		posicao.setLatitude(latitude);
		posicao.setLongitude(longitude);
		shadowOf(gerenciador).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gerenciador).setLastKnownLocation(LocationManager.GPS_PROVIDER, posicao);
	}

	/** Runs the main looper until the condition holds: server replies arrive on other threads. */
	protected static void esperar(Callable<Boolean> condicao) throws Exception {
		// Wall-clock limit of 15 s. Each pass runs the tasks due on the main looper before testing
		// the condition, and sleeps 20 ms so server threads can reply. fail throws, which ends the
		// loop.
		long limite = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.call()) {
				return;
			}
			if (System.currentTimeMillis() > limite) {
				fail("a condição não se cumpriu a tempo");
			}
			Thread.sleep(20);
		}
	}

	/** The next screen that the activity starts, once it starts one. */
	protected static Intent proximaTela(Activity activity, Class<? extends Activity> esperada) throws Exception {
		// The one-element array holds the result because the lambda cannot assign a local
		// variable; getNextStartedActivity takes the intent off Robolectric's queue, so each call
		// sees the next screen started.
		final Intent[] intent = new Intent[1];
		esperar(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(esperada.getName(), intent[0].getComponent().getClassName());
		return intent[0];
	}

	/** The dialog shown once the server or the screen answers. */
	protected static AlertDialog dialogo() throws Exception {
		// ProgressDialog is an AlertDialog, so the latest dialog may be a progress dialog while a
		// request runs; that case is skipped until a real message is showing.
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Whether a progress dialog that a screen showed is still open. */
	protected static boolean progressoAberto() {
		// Scans every dialog shown, not only the latest, because a message dialog may have been
		// shown after the progress dialog.
		for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
			if (dialogo instanceof ProgressDialog && dialogo.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The parent screen that a screen went Up to, once it goes. */
	protected static Intent subida(Class<? extends Activity> esperada) throws Exception {
		esperar(() -> SombraDeSubida.subida != null);
		assertEquals(esperada.getName(), SombraDeSubida.subida.getComponent().getClassName());
		return SombraDeSubida.subida;
	}

	/** The message shown, which is then closed with its OK. */
	protected static String mensagem() throws Exception {
		// The dialog is dismissed before its message is read, so the next dialogo call does not
		// find it still showing.
		AlertDialog dialogo = dialogo();
		dialogo.dismiss();
		return shadowOf(dialogo).getMessage().toString();
	}

	/** Answers "Sim" to the confirmation shown. */
	protected static void confirmar() throws Exception {
		dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** What the device's media store holds from now on: these columns and rows. */
	protected static void midiaDoAparelho(String[] colunas, Object[]... linhas) {
		// Registers MidiaDoAparelho as the provider of the media store authority, then replaces
		// its static columns and rows; clearing first drops rows left by an earlier call. With no
		// rows, as in the camera test, the store is empty.
		Robolectric.setupContentProvider(MidiaDoAparelho.class, MediaStore.AUTHORITY);
		MidiaDoAparelho.colunas = colunas;
		MidiaDoAparelho.linhas.clear();
		MidiaDoAparelho.linhas.addAll(Arrays.asList(linhas));
	}

	/** The options menu as the framework builds it for the screen. */
	protected static Menu menu(Activity tela) {
		// A fresh MenuBuilder filled by the screen's own onCreateOptionsMenu, so item visibility
		// can be read without an action bar.
		Menu menu = new MenuBuilder(tela);
		tela.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Picks an image in the gallery for the avatar, as the avatar's dialog offers. */
	protected static void escolherDaGaleria(Activity tela, int avatar) throws Exception {
		// Item 1 of the avatar dialog must start a pick from the gallery. A 40 by 30 JPEG is then
		// written to a temporary file and placed as row 1 of the media store. The returned content
		// URI ending in "1" leads the screen to that file.
		tela.findViewById(avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent galeria = shadowOf(tela).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, galeria.getAction());

		File arquivo = File.createTempFile("avatar", ".jpg");
		try (FileOutputStream saida = new FileOutputStream(arquivo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, saida);
		}
		midiaDoAparelho(new String[] { MediaStore.Images.Media.DATA }, new Object[] { arquivo.getPath() });
		Uri imagem = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(imagem));
	}

	/** The names in a list that the server returns, each followed by a space. */
	protected static String nomes(String lista) throws Exception {
		// For example, [{"nome":"Garota"},{"nome":"Aquarela"}] gives "Garota Aquarela ".
		JSONArray itens = new JSONArray(lista);
		StringBuilder nomes = new StringBuilder();
		for (int i = 0; i < itens.length(); i++) {
			nomes.append(itens.getJSONObject(i).getString("nome")).append(' ');
		}
		return nomes.toString();
	}

	protected static String texto(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void escrever(Activity activity, int id, String texto) {
		((TextView) activity.findViewById(id)).setText(texto);
	}

	/** The text of each row that the list shows, as the list draws it. */
	protected static String linhas(ListView lista) {
		// Each row is built fresh with a null view to reuse, so the text reflects the adapter's
		// data for that position alone.
		StringBuilder linhas = new StringBuilder();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			linhas.append(textos(lista.getAdapter().getView(i, null, lista))).append('\n');
		}
		return linhas.toString();
	}

	/**
	 * Depth-first over the row. Each TextView contributes its text and a space, and buttons and
	 * toggle buttons count as TextViews, so labels such as "Excluir" or "Tocada" appear in the
	 * text. Views that hold no text contribute nothing.
	 */
	private static String textos(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder textos = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				textos.append(textos(((ViewGroup) view).getChildAt(i)));
			}
		}
		return textos.toString();
	}
}
