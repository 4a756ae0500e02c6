/*
 * Builds a pipe-delimited request string for a server action and passes it to the response task's
 * execute, which carries out the call. Each field is written as key=value between "|" separators.
 */
package com.lanravia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sromku.simple.fb.SimpleFacebook;

import java.util.HashMap;
import java.util.Iterator;

public class Servidor {
	
	private static String prepararParametros(String acao, HashMap<String, String> parametros, Activity activity, Context context) {
		// Example: action x with {idMusica=7} and stored credentials gives
		// "|acao=x|login=L|senha=S|idMusica=7|".
		String parametrosPreparados = "|acao=" + acao; 
		// Login and account creation are the only actions sent without the stored login and
		// password.
		if (!"carregarDadosDoUsuarioParaLogin".equals(acao) && !"criarConta".equals(acao)) {
			SharedPreferences pref = context.getSharedPreferences("LanraViaPref", Context.MODE_PRIVATE);
			parametrosPreparados += "|login=" + pref.getString("login", null);
			parametrosPreparados += "|senha=" + pref.getString("senha", null);
		}
		
		SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance(activity);
		// The Facebook access token is appended only when a Facebook session is logged in.
		if (mSimpleFacebook.isLogin()) {
			parametrosPreparados += "|facebookAccessToken=" + mSimpleFacebook.getSession().getAccessToken();
		}
		
		if (parametros != null) {
			// HashMap iteration order is unspecified, so caller parameters may appear in any order
			// after the fixed fields.
			Iterator<String> keys = parametros.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
			    parametrosPreparados += "|" + key + "=" + parametros.get(key);
			}
		}
		
		parametrosPreparados += "|";
		
		return parametrosPreparados;
	}

	public static void executar(String acao, Activity activity, Context context, RespostaDeServidorParaTexto resposta) {
		executar(acao, null, activity, context, resposta);
	}
	
	public static void executar(String acao, HashMap<String, String> parametros, Activity activity, Context context, RespostaDeServidorParaTexto resposta) {
		resposta.execute(prepararParametros(acao, parametros, activity, context));
	}
	
	public static void uploadDeImagem(String acao, HashMap<String, String> parametros, Activity activity, Context context, RespostaDeServidorParaUploadDeImagem resposta) {
		resposta.execute(prepararParametros(acao, parametros, activity, context));
	}
}
