/*
 * Account screen for the LanraVia login. It loads the user's login, name and email from the server
 * using the credentials in LanraViaPref, and the action-bar spinner stays visible until the reply
 * arrives. Name and email are saved back to the server when either field loses focus, or when its
 * keyboard action is done, search, or Enter without Shift. Both values are always sent together.
 * Logging out goes through Facebook logout, and only when that succeeds are all stored preferences
 * wiped and the login screen started with the back stack cleared.
 */
package com.lanravia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.listeners.OnLogoutListener;

import java.util.HashMap;

import org.json.JSONObject;

public class ContaLanraViaActivity extends ActionBarActivity {

    /**
     * Set in onCreate and again in onResume; used by Up navigation and to forward activity
     * results.
     */
    private SimpleFacebook mSimpleFacebook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the indeterminate spinner marks
        // the pending account load.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_conta_toca_essa);

        setSupportProgressBarIndeterminateVisibility(true);

        setTitle("Conta");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSimpleFacebook = SimpleFacebook.getInstance(this);

        HashMap<String, String> parametros = new HashMap<String, String>();
        SharedPreferences preferencias = getApplicationContext()
                .getSharedPreferences("LanraViaPref", MODE_PRIVATE);
        // Credentials come straight from preferences; a missing key puts null in as the value.
        parametros.put("login", preferencias.getString("login", null));
        parametros.put("senha", preferencias.getString("senha", null));

        final TextView nome = (TextView) this.findViewById(R.id.nomeContaLanraVia);
        final TextView email = (TextView) this.findViewById(R.id.emailContaLanraVia);
        Servidor.executar("carregarDadosDoUsuarioParaLogin", parametros, this, getApplicationContext(),
                new RespostaDeServidorParaTexto(this) {
                    @Override
                    public void sucesso(final JSONObject retorno) {
                        ContaLanraViaActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A missing key or parse error is printed and the remaining fields
                                // stay unset, e.g. a missing nome leaves name and email empty, but
                                // the spinner is still hidden after the try block.
                                try {
                                    ((TextView) ContaLanraViaActivity.this.findViewById(R.id.loginContaLanraVia)).setText(retorno.getString("login"));
                                    nome.setText(retorno.getString("nome"));
                                    email.setText(retorno.getString("email"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                setSupportProgressBarIndeterminateVisibility(false);
                            }
                        });
                    }
                });

        // Saves both current values on blur, since salvarDados always sends name and email
        // together.
        nome.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    salvarDados(nome.getText().toString(),
                            email.getText().toString());
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    salvarDados(nome.getText().toString(),
                            email.getText().toString());
                }
            }
        });

        // Returning true consumes the action; other actions fall through to default handling.
        nome.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Soft keyboard actions arrive without a KeyEvent
                if ((actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        && (event == null || !event.isShiftPressed())) {
                    salvarDados(nome.getText().toString(),
                            email.getText().toString());
                    return true;
                }
                return false;
            }
        });

        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Soft keyboard actions arrive without a KeyEvent
                if ((actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        && (event == null || !event.isShiftPressed())) {
                    salvarDados(nome.getText().toString(),
                            email.getText().toString());
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * The anonymous response handler adds no success behavior of its own, so a save changes
     * nothing on screen.
     */
    private void salvarDados(String nome, String email) {
        HashMap<String, String> parametros = new HashMap<String, String>();
        parametros.put("nome", nome);
        parametros.put("email", email);
        Servidor.executar("alterarDadosDoUsuario", parametros, this, getApplicationContext(), new RespostaDeServidorParaTexto(this) {
        });
    }

    /**
     * Preferences are cleared only in onLogout, so a failed or throwing Facebook logout leaves the
     * stored login and senha in place.
     */
    public void sair(View v) {
        SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance(this);
        mSimpleFacebook.logout(new OnLogoutListener() {

            @Override
            public void onFail(String reason) {

            }

            @Override
            public void onException(Throwable throwable) {

            }

            @Override
            public void onLogout() {
                SharedPreferences preferencias = getApplicationContext()
                        .getSharedPreferences("LanraViaPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                // Removes every key in LanraViaPref, including login and senha.
                editor.clear();
                editor.commit();

                Intent intent = new Intent(ContaLanraViaActivity.this,
                        LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Together with CLEAR_TOP and NEW_TASK, finish keeps this screen from staying
                // behind the login screen.
                finish();
            }

            @Override
            public void onThinking() {

            }

        });
    }

    public void alterarSenha(View v) {
        startActivity(new Intent(this, AlterarSenhaActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true, so action_settings is reported as handled even though it does nothing.
        boolean toret = true;
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // With an active Facebook session Up opens the player search; otherwise the case
                // falls through to default handling.
                if (mSimpleFacebook.isLogin()) {
                    startActivity(new Intent(this, PesquisaDeTocadoresActivity.class));
                    break;
                }
            default:
                toret = super.onOptionsItemSelected(item);
                break;
            case R.id.action_settings:
                break;
        }
        return toret;
    }


    @Override
    public void onResume() {
        super.onResume();
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the Facebook library can finish flows it started from this activity.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
    }
}
