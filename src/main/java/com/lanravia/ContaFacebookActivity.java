/*
 * Facebook account screen that shows a progress bar until the Facebook profile loads, then shows
 * the user's name and a logout button. How logout works depends on whether a LanraVia login is
 * stored in LanraViaPref. With a stored login, the server call desvincularFacebookAContaLanraVia
 * runs first, and after it succeeds Facebook logs out and the player search opens. Without one,
 * Facebook logs out directly and the login screen opens. Both paths clear the back stack.
 */
package com.lanravia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

public class ContaFacebookActivity extends ActionBarActivity {

    /**
     * Obtained in onCreate and reused for loading the profile and for both logout paths.
     */
    private SimpleFacebook mSimpleFacebook;
    private ProgressBar progressBar;

    /**
     * Switches between the loaded form and the progress bar; exactly one of the two is visible at
     * a time.
     */
    private void exibirForm(boolean exibir) {
        findViewById(R.id.separatorNomeFacebook).setVisibility(exibir ? View.VISIBLE : View.GONE);
        findViewById(R.id.nomeFacebook).setVisibility(exibir ? View.VISIBLE : View.GONE);
        findViewById(R.id.botaoSairFacebook).setVisibility(exibir ? View.VISIBLE : View.GONE);
        findViewById(R.id.progressbarContaFacebook).setVisibility(exibir ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conta_facebook);

        // Starts in the loading state until the profile callback arrives.
        exibirForm(false);

        mSimpleFacebook = SimpleFacebook.getInstance(this);
        // The callback fills in the name and reveals the form; if it never completes, the progress
        // bar stays visible.
        mSimpleFacebook.getProfile(new OnProfileListener() {
            @Override
            public void onComplete(Profile response) {
                ((TextView) findViewById(R.id.nomeFacebook)).setText(response.getName());
                exibirForm(true);
            }
        });

    }

    public void sair(View v) {
        SharedPreferences preferencias = getApplicationContext()
                .getSharedPreferences("LanraViaPref", MODE_PRIVATE);
        // With a stored login, the server call must succeed first; Facebook logout starts only
        // inside its sucesso.
        if (preferencias.getString("login", null) != null) {
            Servidor.executar("desvincularFacebookAContaLanraVia", this, getApplicationContext(),
                    new RespostaDeServidorParaTexto(this) {
                        @Override
                        public void sucesso() {
                            mSimpleFacebook.logout(new OnLogoutListener() {

                                @Override
                                public void onFail(String reason) {

                                }

                                @Override
                                public void onException(Throwable throwable) {

                                }

                                @Override
                                public void onLogout() {
                                    // The stored preferences are not cleared on this path, so the
                                    // user goes to the player search instead of the login screen.
                                    Intent intent = new Intent(ContaFacebookActivity.this,
                                            PesquisaDeTocadoresActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void onThinking() {

                                }

                            });
                        }
                    }
            );
        } else {
            // With no stored LanraVia login there is nothing to return to after Facebook logout,
            // so the login screen opens.
            mSimpleFacebook.logout(new OnLogoutListener() {

                @Override
                public void onFail(String reason) {

                }

                @Override
                public void onException(Throwable throwable) {

                }

                @Override
                public void onLogout() {
                    // NEW_TASK with CLEAR_TOP removes this screen and the ones below it from the
                    // back stack.
                    Intent intent = new Intent(ContaFacebookActivity.this,
                            LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onThinking() {

                }

            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toret;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                toret = true;
                break;
            default:
                toret = super.onOptionsItemSelected(item);
                break;
        }
        return toret;
    }
}
