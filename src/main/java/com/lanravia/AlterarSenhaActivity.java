/*
 * Password-change form. When the new password and its retype match, it sends the current and new
 * passwords to the server. On success it stores the new password in the LanraViaPref preferences
 * and navigates up. A mismatch only shows an alert and sends nothing.
 */
package com.lanravia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class AlterarSenhaActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alterar_senha);
	}

	public void alterarSenha(View v) {
		
		final String novaSenha = ((TextView) this
				.findViewById(R.id.novaSenhaAlterarSenha)).getText().toString();
		String redigite = ((TextView) this
				.findViewById(R.id.redigiteAlterarSenha)).getText().toString();
		// Exact, case-sensitive comparison; two empty fields count as equal and are sent.
		if(novaSenha.equals(redigite)){
			HashMap<String, String> parametros = new HashMap<String, String>();
			parametros.put("senhaAtual",
					((TextView) this.findViewById(R.id.senhaAtualAlterarSenha))
							.getText().toString());
			// Rereads the field instead of reusing novaSenha; both hold the same text at this
			// point.
			parametros.put("novaSenha",
					((TextView) this.findViewById(R.id.novaSenhaAlterarSenha))
							.getText().toString());
			Servidor.executar("alterarSenhaDoUsuario", parametros, this,
					getApplicationContext(),
					new RespostaDeServidorParaTexto(this) {
						@Override
						public void sucesso() {
							// Keeps the stored password in step with the server, so later calls
							// that read senha from preferences use the new value.
							SharedPreferences preferencias = AlterarSenhaActivity.this.getApplicationContext()
									.getSharedPreferences("LanraViaPref",
											MODE_PRIVATE);
							SharedPreferences.Editor editor = preferencias.edit();
							editor.putString("senha", novaSenha);
							editor.commit();
							NavUtils.navigateUpTo(AlterarSenhaActivity.this, NavUtils.getParentActivityIntent(AlterarSenhaActivity.this));
						}
					});
		}else{
			// Shows an alert whose single OK button only dismisses it.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(AlterarSenhaActivity.this);
					builder.setMessage("Campo Redigite deve ser igual ao campo Nova Senha.");
					
					builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					AlertDialog alerta = builder.create();
					alerta.show();
				}
			});
		}

	}
}
