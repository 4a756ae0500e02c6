/*
 * Every request runs enviar on a new thread. enviar posts the bytes from corpo, reads the status
 * and the text, then routes to one of the hooks that subclasses override: a sucesso variant,
 * erroDeNegocio or aoCancelarTentarNovamenteErroDeConexao. A retry reuses this object and the same
 * parameter text, so one progress dialog stays open across all tries.
 */
package com.lanravia;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the parameter text built by Servidor to the server at url_servidor, on a background
 * thread, and calls back on that thread by the reply: an empty body, a JSON object or a JSON
 * array on success; HTTP 400 with the message as text is a business error; anything else asks
 * whether to try again. A progress dialog given for the request closes when it fails: a business
 * error, or "Não" to trying again.
 */
public class RespostaDeServidorParaTexto {

	private final Activity activity;
	/**
	 * May be null. It is closed only on the failure paths, so on success the subclass has to close
	 * it.
	 */
	private final ProgressDialog progresso;

	public RespostaDeServidorParaTexto(Activity activity) {
		this(activity, null);
	}

	public RespostaDeServidorParaTexto(Activity activity, ProgressDialog progresso) {
		this.activity = activity;
		this.progresso = progresso;
	}

	private void fecharProgresso() {
		if (progresso != null) {
			progresso.dismiss();
		}
	}

	/**
	 * Each call, retries included, starts its own thread.
	 */
	public void execute(final String parametros) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				enviar(parametros);
			}
		}).start();
	}

	/**
	 * The default body is the UTF-8 bytes of the parameter text; overriding this changes only what
	 * is sent.
	 */
	protected byte[] corpo(String parametros) throws IOException {
		return parametros.getBytes("UTF-8");
	}

	private void enviar(final String parametros) {
		int status;
		String texto;
		try {
			HttpURLConnection conexao = (HttpURLConnection) new URL(activity.getString(R.string.url_servidor)).openConnection();
			conexao.setDoOutput(true);
			conexao.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			OutputStream saida = conexao.getOutputStream();
			saida.write(corpo(parametros));
			saida.close();
			status = conexao.getResponseCode();
			// A status of 400 or more carries its body in the error stream, so reading from
			// getInputStream would throw there instead.
			texto = ler(status < 400 ? conexao.getInputStream() : conexao.getErrorStream());
			conexao.disconnect();
		} catch (Exception e) {
			// -1 matches neither 200 nor 400, so any failure to connect, write or read ends at the
			// try-again question.
			status = -1;
			texto = null;
		}

		// Only exactly 200 counts as success; any other 2xx, such as 204, also reaches the
		// try-again question.
		if (status == 200) {
			try {
				// A body starting with "[" is parsed as an array, and any other non-blank body as
				// an object. A parse error, or an exception thrown inside a sucesso override, is
				// caught and ends at the try-again question too.
				String corpo = texto.trim();
				if (corpo.length() == 0) {
					sucesso();
				} else if (corpo.startsWith("[")) {
					sucesso(new JSONArray(corpo));
				} else {
					sucesso(new JSONObject(corpo));
				}
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (status == 400) {
			// The dialog is closed before erroDeNegocio, which by default shows the server's text
			// in an OK dialog.
			fecharProgresso();
			erroDeNegocio(texto);
			return;
		}

		AlertUtil.exibirConfirmar(activity, "Não foi possível falar com o servidor. Tentar novamente?", new AcaoExibirConfirmar() {
			@Override
			public void confirmar() {
				// Runs enviar again on a new thread with the same parameters; the progress dialog
				// stays open.
				execute(parametros);
			}

			@Override
			public void cancelar() {
				fecharProgresso();
				aoCancelarTentarNovamenteErroDeConexao();
			}
		});
	}

	/**
	 * Reads the whole stream as UTF-8. getErrorStream can return null, which gives an empty string
	 * here: a null 200 body becomes sucesso(), and a null 400 body becomes an empty message.
	 */
	private static String ler(InputStream entrada) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (entrada != null) {
			byte[] buffer = new byte[4096];
			for (int lidos; (lidos = entrada.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, lidos);
			}
			entrada.close();
		}
		return bytes.toString("UTF-8");
	}

	public void sucesso() {
	}

	public void sucesso(JSONObject retorno) {
	}

	public void sucesso(JSONArray retorno) {
	}

	public void erroDeNegocio(String mensagem) {
		AlertUtil.exibirOk(activity, mensagem);
	}

	public void aoCancelarTentarNovamenteErroDeConexao() {
	}
}
