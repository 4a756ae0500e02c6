/*
 * Login screen with email/password sign-in, sign-in through the SimpleFacebook library, and links
 * to account creation and recovery. Both sign-ins hide the form behind a progress bar, call the
 * server through Servidor, and on success store user data in the "LanraViaPref" preferences and
 * open PesquisaDeTocadoresActivity. Failures show the form again. The SimpleFacebook instance is
 * fetched again in onResume and must receive onActivityResult for its login flow to finish.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLoginListener;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
public class LoginActivity extends Activity {
	
	/**
	 * Fetched again in onResume so it is bound to the current activity.
	 */
	private SimpleFacebook mSimpleFacebook;
	
	// UI references.
	private EditText mEmailView;
	private EditText mPasswordView;

	/**
	 * Filled from the EXTRA_EMAIL intent extra; null leaves the email field empty.
	 */
	private String mEmail; // Keeps track of the login attempt user.

	public final static String EXTRA_EMAIL = "com.example.android.authenticatordemo.extra.EMAIL";
	
    public void criarConta(View view) {
    	startActivity(new Intent(this, CriarContaActivity.class));
    }

    public void esqueciConta(View view) {
    	startActivity(new Intent(this, RecuperarContaActivity.class));
    }

    public void entrarComFacebook(View view) {
    	// The form is hidden before the flow starts so it cannot be submitted again while waiting.
    	esconderFormParaProcessarLogin(true);
    	mSimpleFacebook.login(new OnLoginListener(){

			@Override
			public void onException(Throwable throwable) {
	    		esconderFormParaProcessarLogin(false);
			}

			@Override
			public void onFail(String reason) {
	    		esconderFormParaProcessarLogin(false);
			}

			@Override
			public void onLogin() {
				// This Servidor call passes no parameter map.
				Servidor.executar("procurarUsuarioLanraViaPeloFacebookAccessToken", LoginActivity.this, getApplicationContext(), new RespostaDeServidorParaTexto(LoginActivity.this){
					@Override
					public void sucesso(JSONObject retorno) {
						// We need an Editor object to make preference changes.
						SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
				        SharedPreferences.Editor editor = pref.edit();

				        try {
							// Each field is stored only if the response has it, so a missing key
							// keeps the previously stored value.
							if (retorno.has("id")) editor.putString("usuario_id", retorno.getString("id"));
							if (retorno.has("login")) editor.putString("login", retorno.getString("login"));
							if (retorno.has("nome")) editor.putString("nome", retorno.getString("nome"));
							if (retorno.has("email")) editor.putString("email", retorno.getString("email"));

							// Commit the edits!
							editor.commit();
						} catch (Exception e) {
							e.printStackTrace();
						}
				        
						// Navigation happens even if storing the preferences threw.
						startActivity(new Intent(LoginActivity.this, PesquisaDeTocadoresActivity.class));
					}
					
					@Override
			        public void erroDeNegocio(String mensagem) {
			    		// Business errors show the form again without calling the base handler.
			    		esconderFormParaProcessarLogin(false);						
					}
				});
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
	    		esconderFormParaProcessarLogin(false);
			}

			@Override
			public void onThinking() {
				
			}
    		
    	});
    }
    
    /**
     * Input controls use GONE so the progress bar takes their space, while the two links use
     * INVISIBLE and keep their layout space.
     */
    private void esconderFormParaProcessarLogin(boolean esconder) {
    	findViewById(R.id.email).setVisibility(esconder ? View.GONE : View.VISIBLE);
		findViewById(R.id.password).setVisibility(esconder ? View.GONE : View.VISIBLE);
		findViewById(R.id.botao_entrar).setVisibility(esconder ? View.GONE : View.VISIBLE);
		findViewById(R.id.botao_entrar_com_facebook).setVisibility(esconder ? View.GONE : View.VISIBLE);
		
		findViewById(R.id.progressBarLogin).setVisibility(esconder ? View.VISIBLE : View.GONE);
		
		findViewById(R.id.botao_criar_uma_conta).setVisibility(esconder ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.botato_esqueci_minha_senha).setVisibility(esconder ? View.INVISIBLE : View.VISIBLE);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_login);

		mSimpleFacebook = SimpleFacebook.getInstance(LoginActivity.this);

		// Set up the login form.
		mEmail = getIntent().getStringExtra(EXTRA_EMAIL);
		mEmailView = (EditText) findViewById(R.id.email);
		mEmailView.setText(mEmail);

		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Starts login from the password field's action key or from Enter, which
						// arrives as IME_NULL.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							login();
							return true;
						}
						return false;
					}
				});

		findViewById(R.id.botao_entrar).setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				login();
			}
		});
	}

	private void login() {
		// The form stays hidden until the server replies, so every failure path must call
		// esconderFormParaProcessarLogin(false).
		esconderFormParaProcessarLogin(true);
	
		HashMap<String, String> parametros = new HashMap<String, String>();

		// final so the response callback stores exactly the values that were sent.
		final String login = mEmailView.getText().toString();
		final String senha = mPasswordView.getText().toString();
		parametros.put("login", login);
		parametros.put("senha", senha);

		Servidor.executar("carregarDadosDoUsuarioParaLogin", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this){
			@Override
			public void sucesso(JSONObject retorno) {
				// We need an Editor object to make preference changes.
				SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", MODE_PRIVATE);
		        SharedPreferences.Editor editor = pref.edit();

		        // The credentials are stored only after the server accepts them.
		        editor.putString("login", login);
		        editor.putString("senha", senha);

				// Commit the edits!
				editor.commit();
		        
		        startActivity(new Intent(LoginActivity.this, PesquisaDeTocadoresActivity.class));
			}

			@Override
			public void erroDeNegocio(String mensagem) {
				super.erroDeNegocio(mensagem);
				// After the base handling, reuses the connection-cancel handler to show the form
				// again.
				aoCancelarTentarNovamenteErroDeConexao();
			}

			@Override
			public void aoCancelarTentarNovamenteErroDeConexao() {
				// View changes are posted to the UI thread because this callback is not assumed to
				// run there.
				runOnUiThread(new Runnable() {
					public void run() {
						esconderFormParaProcessarLogin(false);
					}
				});
			}
		});
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Rebinds the library instance to this activity each time it resumes.
	    mSimpleFacebook = SimpleFacebook.getInstance(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwarded first so the library can finish its login result.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);           
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}
