/*
 * Robolectric tests of the account screens, run against the server that TesteComServidor provides.
 * Each test drives a screen by typing and clicking, then checks the next started screen, the saved
 * LanraViaPref values, and the text of dialogs or toasts. It also checks the server's own data
 * through direct requests. The inherited login and senha fields are updated whenever a test
 * changes the account, so later direct requests in that test use the new values.
 */
package com.lanravia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sromku.simple.fb.SimpleFacebook;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorLanraVia;

/** Jobs 1-4, 16 and 17: logging in, accounts and the Facebook session. */
public class ContaTest extends TesteComServidor {

	@Test
	public void entraComLoginESenhaEAbreOsTocadores() throws Exception {
		// Cleared first, so a login found saved afterwards can only come from this sign-in.
		preferencias().edit().clear().commit();
		LoginActivity tela = Robolectric.setupActivity(LoginActivity.class);
		escrever(tela, R.id.email, login);
		escrever(tela, R.id.password, "segredo");
		tela.findViewById(R.id.botao_entrar).performClick();

		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		assertEquals(login, preferencias().getString("login", null));
		assertEquals("segredo", preferencias().getString("senha", null));
	}

	@Test
	public void senhaErradaMostraAMensagemEDevolveOForm() throws Exception {
		preferencias().edit().clear().commit();
		LoginActivity tela = Robolectric.setupActivity(LoginActivity.class);
		escrever(tela, R.id.email, login);
		escrever(tela, R.id.password, "errada");
		((EditText) tela.findViewById(R.id.password)).onEditorAction(R.id.login);

		assertEquals("Login ou senha inválidos.", mensagem());
		// A failed sign-in must open no screen and save no login.
		assertNull(shadowOf(tela).getNextStartedActivity());
		assertNull(preferencias().getString("login", null));

		// Waits for the sign-in button to be visible again, then retries with the right password
		// and expects the player list.
		esperar(() -> tela.findViewById(R.id.botao_entrar).getVisibility() == View.VISIBLE);
		escrever(tela, R.id.password, "segredo");
		tela.findViewById(R.id.botao_entrar).performClick();
		proximaTela(tela, PesquisaDeTocadoresActivity.class);
	}

	@Test
	public void entraComFacebookELigaOTokenAoUsuario() throws Exception {
		LoginActivity tela = Robolectric.setupActivity(LoginActivity.class);
		tela.findViewById(R.id.botao_entrar_com_facebook).performClick();

		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		assertTrue(SimpleFacebook.getInstance(tela).isLogin());
		// "|" is an empty parameter text. The user data the server returns must have the id that
		// the app saved as usuario_id.
		JSONObject usuario = new JSONObject(servidor("carregarDadosDoUsuarioParaLogin", "|"));
		assertEquals(usuario.getString("id"), preferencias().getString("usuario_id", null));
		// A Facebook sign-in also saves the linked LanraVia login.
		assertEquals(login, preferencias().getString("login", null));
	}

	@Test
	public void criaContaEEntra() throws Exception {
		preferencias().edit().clear().commit();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.botao_criar_uma_conta).performClick();
		// The screen is built from the Intent the login screen started, so it gets the same
		// extras.
		CriarContaActivity tela = Robolectric.buildActivity(CriarContaActivity.class,
				proximaTela(login, CriarContaActivity.class)).setup().get();
		// The prefix makes a login different from the existing one, which the next test shows is
		// refused.
		escrever(tela, R.id.loginCriarConta, "nova_" + this.login);
		escrever(tela, R.id.senhaCriarConta, "abc");
		escrever(tela, R.id.redigiteCriarConta, "abc");
		escrever(tela, R.id.nomeCriarConta, "Bia");
		escrever(tela, R.id.emailCriarConta, "bia@lanravia.com");
		tela.registrar(null);

		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		assertEquals("nova_" + this.login, preferencias().getString("login", null));
		// From here on, the direct server request uses the new account.
		this.login = "nova_" + this.login;
		this.senha = "abc";
		assertEquals("Bia", new JSONObject(servidor("carregarDadosDoUsuarioParaLogin", "|")).getString("nome"));
	}

	@Test
	public void criarContaRecusaRedigiteDiferenteELoginRepetido() throws Exception {
		CriarContaActivity tela = Robolectric.setupActivity(CriarContaActivity.class);
		escrever(tela, R.id.loginCriarConta, login);
		escrever(tela, R.id.senhaCriarConta, "abc");
		escrever(tela, R.id.redigiteCriarConta, "abd");
		// First a retype that differs from the password, which the app rejects with its own
		// string.
		tela.registrar(null);
		assertEquals(tela.getString(R.string.campo_redigite_deve_ser_igual_senha), mensagem());

		escrever(tela, R.id.redigiteCriarConta, "abc");
		// Then the existing login, which the server rejects with its 400 text; no screen opens.
		tela.registrar(null);
		assertEquals("Login já existe.", mensagem());
		assertNull(shadowOf(tela).getNextStartedActivity());
	}

	@Test
	public void semConexaoOfereceTentarNovamente() throws Exception {
		// With the HTTP server stopped, the request fails and the try-again question appears.
		servidorHttp.stop(0);
		CriarContaActivity tela = Robolectric.setupActivity(CriarContaActivity.class);
		escrever(tela, R.id.loginCriarConta, login);
		escrever(tela, R.id.senhaCriarConta, "abc");
		escrever(tela, R.id.redigiteCriarConta, "abc");
		tela.registrar(null);
		AlertDialog pergunta = dialogo();
		assertEquals("Não foi possível falar com o servidor. Tentar novamente?", shadowOf(pergunta).getMessage().toString());
		// "Não" closes the question and opens nothing.
		pergunta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(tela).getNextStartedActivity());

		tela.registrar(null);
		pergunta = dialogo();
		// The server is started again before "Sim", so the retry, sent with the same parameters,
		// reaches it and the player list opens.
		servidorHttp = ServidorLanraVia.iniciar(8080);
		pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		proximaTela(tela, PesquisaDeTocadoresActivity.class);
	}

	@Test
	public void recuperaContaPeloEmail() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.botato_esqueci_minha_senha).performClick();
		RecuperarContaActivity tela = Robolectric.buildActivity(RecuperarContaActivity.class,
				proximaTela(login, RecuperarContaActivity.class)).setup().get();

		escrever(tela, R.id.emailRecuperarConta, "ninguem@lanravia.com");
		tela.recuperar(null);
		// An unknown e-mail gives the server's business error in a dialog, and the screen stays
		// open.
		assertEquals("Nenhuma conta com este e-mail.", mensagem());
		assertFalse(tela.isFinishing());

		escrever(tela, R.id.emailRecuperarConta, this.login + "@lanravia.com");
		tela.recuperar(null);
		// The second e-mail matches the account, so the screen finishes and the toast text is
		// checked.
		esperar(tela::isFinishing);
		assertEquals("A recuperação da conta foi enviada para o seu e-mail.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contaLanraViaMostraSalvaAlteraSenhaESai() throws Exception {
		ContaLanraViaActivity tela = Robolectric.setupActivity(ContaLanraViaActivity.class);
		// Waits for the account data to load into the fields.
		esperar(() -> texto(tela, R.id.loginContaLanraVia).equals(login));
		assertEquals("Ana", texto(tela, R.id.nomeContaLanraVia));

		escrever(tela, R.id.nomeContaLanraVia, "Ana Maria");
		((EditText) tela.findViewById(R.id.nomeContaLanraVia)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Pressing Done on the name field saves it; the wait polls the server until the new name
		// is stored there.
		esperar(() -> new JSONObject(servidor("carregarDadosDoUsuarioParaLogin", "|")).getString("nome").equals("Ana Maria"));

		tela.alterarSenha(null);
		AlterarSenhaActivity senha = Robolectric.buildActivity(AlterarSenhaActivity.class,
				proximaTela(tela, AlterarSenhaActivity.class)).setup().get();
		escrever(senha, R.id.senhaAtualAlterarSenha, "segredo");
		escrever(senha, R.id.novaSenhaAlterarSenha, "nova");
		escrever(senha, R.id.redigiteAlterarSenha, "nova");
		senha.alterarSenha(null);
		// The new password also replaces the one saved in preferences.
		esperar(() -> "nova".equals(preferencias().getString("senha", null)));
		this.senha = "nova";
		servidor("carregarDadosDoUsuarioParaLogin", "|");

		tela.sair(null);
		Intent login = proximaTela(tela, LoginActivity.class);
		// Logging out opens the login screen with CLEAR_TOP and removes the saved login.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(preferencias().getString("login", null));
	}

	@Test
	public void alterarSenhaRecusaRedigiteDiferenteESenhaAtualErrada() throws Exception {
		AlterarSenhaActivity tela = Robolectric.setupActivity(AlterarSenhaActivity.class);
		escrever(tela, R.id.senhaAtualAlterarSenha, "segredo");
		escrever(tela, R.id.novaSenhaAlterarSenha, "nova");
		escrever(tela, R.id.redigiteAlterarSenha, "outra");
		tela.alterarSenha(null);
		assertEquals("Campo Redigite deve ser igual ao campo Nova Senha.", mensagem());

		escrever(tela, R.id.senhaAtualAlterarSenha, "errada");
		escrever(tela, R.id.redigiteAlterarSenha, "nova");
		tela.alterarSenha(null);
		assertEquals("Senha atual incorreta.", mensagem());
		assertEquals("segredo", preferencias().getString("senha", null));
	}

	@Test
	public void contaFacebookSaiDesvinculandoAContaLanraVia() throws Exception {
		LoginActivity entrada = Robolectric.setupActivity(LoginActivity.class);
		entrada.entrarComFacebook(null);
		proximaTela(entrada, PesquisaDeTocadoresActivity.class);
		// The token is kept so that, after logout, a raw request can show the server no longer
		// knows it.
		String token = SimpleFacebook.getInstance(entrada).getSession().getAccessToken();

		ContaFacebookActivity tela = Robolectric.setupActivity(ContaFacebookActivity.class);
		tela.sair(null);

		proximaTela(tela, PesquisaDeTocadoresActivity.class);
		assertFalse(SimpleFacebook.getInstance(tela).isLogin());
		// A raw request with the old token must get status 400 and the "user not found" text.
		assertEquals("Usuário não encontrado: entre novamente.",
				enviar("|acao=alterarDadosDoUsuario|facebookAccessToken=" + token + "|nome=x|email=y|", 400));
	}

	@Test
	public void contaFacebookMostraONomeESaiParaOLoginSemContaLanraVia() throws Exception {
		preferencias().edit().clear().commit();
		LoginActivity entrada = Robolectric.setupActivity(LoginActivity.class);
		entrada.entrarComFacebook(null);
		proximaTela(entrada, PesquisaDeTocadoresActivity.class);
		// A Facebook sign-in without a LanraVia account saves no login.
		assertNull(preferencias().getString("login", null));

		ContaFacebookActivity tela = Robolectric.setupActivity(ContaFacebookActivity.class);
		assertEquals("Usuário do Facebook (stand-in)", texto(tela, R.id.nomeFacebook));
		tela.findViewById(R.id.botaoSairFacebook).performClick();

		// With no LanraVia account, leaving Facebook goes to the login screen, not the player list
		// as in the previous test.
		proximaTela(tela, LoginActivity.class);
		assertFalse(SimpleFacebook.getInstance(tela).isLogin());
	}
}
