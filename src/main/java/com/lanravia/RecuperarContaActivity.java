/*
 * Sends the typed e-mail with the recuperarConta action. An empty reply shows a toast and closes
 * the screen. A business error keeps the screen open and shows the server's text through the
 * default erroDeNegocio dialog.
 */
package com.lanravia;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;

public class RecuperarContaActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recuperar_conta);
	}

	/**
	 * The View argument is never read, so this can be called with null.
	 */
	public void recuperar(View view) {
		HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("email", ((EditText) findViewById(R.id.emailRecuperarConta)).getText().toString());
		Servidor.executar("recuperarConta", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this) {
			@Override
			public void sucesso() {
				// The empty-body success callback runs on the request thread, so the toast and
				// finish are posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(RecuperarContaActivity.this, "A recuperação da conta foi enviada para o seu e-mail.", Toast.LENGTH_LONG).show();
						finish();
					}
				});
			}
		});
	}
}
