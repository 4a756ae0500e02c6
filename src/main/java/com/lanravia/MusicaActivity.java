/*
 * Shows one song's name and composer, taken from the launching intent, and lets the user request
 * it, optionally sharing on Facebook. The share toggle is saved in the "LanraViaPref" preferences
 * under "compartilharFacebook": any non-null value means on. Turning it on needs the
 * publish_actions permission, which is requested when missing; every failure path unchecks the
 * toggle again. The request button goes through pedir(), which opens a progress dialog and builds
 * the parameters, adding location when available. It then calls pedir(parametros), which sends
 * "pedirMusica" and, on success, navigates up to the parent screen.
 */
package com.lanravia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;

import java.util.HashMap;
import java.util.List;

public class MusicaActivity extends ActionBarActivity {

	/**
	 * Created in pedir() and dismissed by each server callback in pedir(parametros), so those two
	 * methods share it.
	 */
	private ProgressDialog progress;
	/**
	 * Fetched in onResume and used by the toggle listener and onActivityResult, so the permission
	 * flow's activity result reaches the library.
	 */
	private SimpleFacebook mSimpleFacebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_musica);
		setTitle("Pedir");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();

		((TextView) findViewById(R.id.nomeMusica)).setText(extras.getString("nomeMusica"));
		((TextView) findViewById(R.id.nomeCompositor)).setText(extras.getString("nomeCompositor"));

		final ToggleButton compartilharFacebook = (ToggleButton) findViewById(R.id.compartilharFacebook);
		// The saved choice is restored only while logged in; otherwise the toggle starts
		// unchecked. It is set before the listener is attached, so restoring it does not trigger a
		// permission request.
		if (SimpleFacebook.getInstance(this).isLogin()) {
			SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", Context.MODE_PRIVATE); // 0 - for private mode

			if (pref.getString("compartilharFacebook", null) != null) {
				compartilharFacebook.setChecked(true);
			}
		}
		compartilharFacebook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pref = getApplicationContext().getSharedPreferences("LanraViaPref", Context.MODE_PRIVATE); // 0 - for private mode
				final SharedPreferences.Editor editor = pref.edit();

				if (isChecked) {
					// If publish_actions is already granted, the choice is saved at once with no
					// permission dialog.
					List<String> listaDePermissoes = mSimpleFacebook.getGrantedPermissions();
					if (listaDePermissoes.contains("publish_actions")) {
						aoConseguirPermissaoParaCompartilharNoFacebook(editor);
					} else {
						Permission[] permissoes = new Permission[] { Permission.PUBLISH_ACTION };
						// Each outcome except onThinking ends by either saving the choice or
						// unchecking the toggle.
						mSimpleFacebook.requestNewPermissions(permissoes, true, new OnNewPermissionsListener() {
							@Override
							public void onException(Throwable throwable) {
								aoNaoConseguirPermissaoParaCompartilharNoFacebook(compartilharFacebook);
							}

							@Override
							public void onFail(String reason) {
								aoNaoConseguirPermissaoParaCompartilharNoFacebook(compartilharFacebook);
							}

							@Override
							public void onNotAcceptingPermissions(Permission.Type type) {
								aoNaoConseguirPermissaoParaCompartilharNoFacebook(compartilharFacebook);
							}

							@Override
							public void onSuccess(String userId) {
								// Success alone is not taken as a grant: the granted list is
								// checked again, and the toggle is unchecked if publish_actions is
								// still absent.
								if (SimpleFacebook.getInstance(MusicaActivity.this).getGrantedPermissions().contains("publish_actions")) {
									aoConseguirPermissaoParaCompartilharNoFacebook(editor);
								} else {
									aoNaoConseguirPermissaoParaCompartilharNoFacebook(compartilharFacebook);
								}
							}

							@Override
							public void onThinking() {
							}
						});
					}
				} else {
					try {
						// Per SharedPreferences, putString with null removes the key, so the check
						// in onCreate then reads null and leaves the toggle off.
						editor.putString("compartilharFacebook", null);
						editor.commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		Button button = (Button) findViewById(R.id.pedirMusica);

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				pedir();
			}
		});
	}

	/**
	 * Stores "sim", the non-null marker read in onCreate. commit writes synchronously before
	 * returning.
	 */
	private void aoConseguirPermissaoParaCompartilharNoFacebook(SharedPreferences.Editor editor) {
		try {
			editor.putString("compartilharFacebook", "sim");
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unchecking fires onCheckedChanged again with isChecked false, which clears the stored value,
	 * so the preference and the toggle stay in step.
	 */
	private void aoNaoConseguirPermissaoParaCompartilharNoFacebook(final ToggleButton compartilharFacebook) {
		compartilharFacebook.setChecked(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_settings:
			return true;
		case android.R.id.home:
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of stacking
			// a new one.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			NavUtils.navigateUpTo(this, upIntent);

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every callback dismisses the progress dialog. Only sucesso leaves the screen, passing
	 * idTocador, isBanda and usuarioEhAdministrador from this screen's extras so the parent keeps
	 * its context.
	 */
	public void pedir(final HashMap<String, String> parametros) {
		Servidor.executar("pedirMusica", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this) {

			@Override
			public void sucesso() {
				// Wrapped in runOnUiThread so the dismissal runs on the UI thread whichever thread
				// delivers the callback.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
					}
				});

				Intent upIntent = NavUtils.getParentActivityIntent(MusicaActivity.this);

				Bundle extras = getIntent().getExtras();
				upIntent.putExtra("idTocador", extras.getString("idTocador"));
				upIntent.putExtra("isBanda", extras.getBoolean("isBanda"));
				upIntent.putExtra("usuarioEhAdministrador", extras.getBoolean("usuarioEhAdministrador"));

				NavUtils.navigateUpTo(MusicaActivity.this, upIntent);
			}

			@Override
			public void erroDeNegocio(final String mensagem) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.dismiss();

						AlertUtil.exibirOk(MusicaActivity.this, mensagem);
					}
				});
			}

			@Override
			public void aoCancelarTentarNovamenteErroDeConexao() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
					}
				});
			}
		});
	}

	/**
	 * Called from the button's click, which is on the UI thread, so runOnUiThread runs the dialog
	 * creation immediately, before any server callback can dismiss it.
	 */
	public void pedir() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progress = ProgressDialog.show(MusicaActivity.this, "", "Pedindo...", true);
			}
		});

		final HashMap<String, String> parametros = new HashMap<String, String>();
		parametros.put("idMusica", getIntent().getExtras().getString("idMusica"));
		// Sends "true" or "false" from the toggle's current state, not from the stored preference.
		parametros.put("compartilharFacebook", String.valueOf(((ToggleButton) findViewById(R.id.compartilharFacebook)).isChecked()));

		// With location available, the request is sent only once the GPS callback delivers
		// coordinates. Otherwise it goes out without latitude and longitude.
		if (GPSUtil.podeObterLocalizacao(this)) {
			GPSUtil.obterLocalizacao(this, new RespostaGPS() {

				@Override
				public void resposta(double latitude, double longitude) {
					parametros.put("latitude", String.valueOf(latitude));
					parametros.put("longitude", String.valueOf(longitude));

					pedir(parametros);
				}
			});
		} else {
			pedir(parametros);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed to the library before super so its login and permission callbacks fire.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
