/*
 * Both methods hand the dialog to AlertUtil's caller through runOnUiThread, so the reply handlers
 * in RespostaDeServidorParaTexto can call them from their request thread. exibirOk only informs,
 * while exibirConfirmar routes "Sim" to acao.confirmar and "Não" to acao.cancelar.
 */
package com.lanravia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Message and confirmation dialogs. Both show on the UI thread whatever thread calls them.
 */
public class AlertUtil {

	public static void exibirOk(final Activity activity, final String mensagem) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(mensagem)
						.setPositiveButton("OK", null)
						.show();
			}
		});
	}

	public static void exibirConfirmar(final Activity activity, final String mensagem, final AcaoExibirConfirmar acao) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog stays cancelable, so closing it with Back calls neither confirmar nor
				// cancelar.
				new AlertDialog.Builder(activity)
						.setMessage(mensagem)
						.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Runs on the UI thread, so a long task started from confirmar
								// must move to its own thread, as the retry in
								// RespostaDeServidorParaTexto does.
								acao.confirmar();
							}
						})
						.setNegativeButton("Não", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								acao.cancelar();
							}
						})
						.show();
			}
		});
	}
}
