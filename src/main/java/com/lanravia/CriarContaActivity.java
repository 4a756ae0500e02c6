/*
 * Sign-up form. If the password and its retype match, it sends login, password, name and email to
 * the server's criarConta action. On success the login and password are stored in LanraViaPref and
 * the player search opens. A mismatch only shows an alert taken from a string resource.
 */
package com.lanravia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class CriarContaActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_criar_conta);
	}
	
	public void registrar(View v) {

		final String senha = ((TextView) this
				.findViewById(R.id.senhaCriarConta)).getText().toString();
		String redigite = ((TextView) this.findViewById(R.id.redigiteCriarConta))
				.getText().toString();

		// Exact comparison; nothing is sent until both password fields hold the same text.
		if (!senha.equals(redigite)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertUtil.exibirOk(CriarContaActivity.this, CriarContaActivity.this.getResources().getString(R.string.campo_redigite_deve_ser_igual_senha));
				}
			});
		} else {
			final String login = ((TextView) this.findViewById(R.id.loginCriarConta))
					.getText().toString();
			HashMap<String, String> parametros = new HashMap<String, String>();
			parametros.put("login", login);
			parametros.put("senha", senha);
			parametros
					.put("nome",
							((TextView) this
									.findViewById(R.id.nomeCriarConta))
									.getText().toString());
			parametros
					.put("email",
							((TextView) this
									.findViewById(R.id.emailCriarConta))
									.getText().toString());
			Servidor.executar("criarConta", parametros, this, getApplicationContext(),
					new RespostaDeServidorParaTexto(this) {
						@Override
						public void sucesso() {
							// Stored so that screens which read login and senha from preferences,
							// such as the account screen, can reuse them.
							SharedPreferences preferencias = CriarContaActivity.this.getApplicationContext()
									.getSharedPreferences("LanraViaPref",
											MODE_PRIVATE);
							SharedPreferences.Editor editor = preferencias.edit();
							editor.putString("login", login);
							editor.putString("senha", senha);
							editor.commit();
							startActivity(new Intent(CriarContaActivity.this, PesquisaDeTocadoresActivity.class));
						}
					});
		}
	}
}
